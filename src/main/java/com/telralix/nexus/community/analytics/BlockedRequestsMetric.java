/*
 * Counts blocked requests in a singleton counter that sits behind the requests-metric interface.
 * Increment adds one, get reads the running total and reset puts it back to zero.
 */
package com.telralix.nexus.community.analytics;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.concurrent.atomic.AtomicLong;

import org.sonatype.nexus.common.analytics.RequestsMetric;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Keeps the count of blocked requests
 *
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(community = true)
public class BlockedRequestsMetric implements RequestsMetric {

  /**
   * An AtomicLong keeps increments from several threads from being lost, with no locking.
   */
  private final AtomicLong blockedRequestsCount;

  public BlockedRequestsMetric() {
    this.blockedRequestsCount = new AtomicLong(0);
  }

  @Override
  public long get() {
    return blockedRequestsCount.get();
  }

  @Override
  public void reset() {
    blockedRequestsCount.set(0);
  }

  @Override
  public void increment() {
    // The value returned by getAndIncrement is thrown away; only the side effect counts.
    blockedRequestsCount.getAndIncrement();
  }
}
