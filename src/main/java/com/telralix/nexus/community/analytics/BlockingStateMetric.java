/*
 * Counts how many times usage was found in the blocking state. ContentUsage increments it when a
 * recalculation run from an aggregated-metrics event finds a hard limit reached. Callers can read
 * it with get and clear it with reset.
 */
package com.telralix.nexus.community.analytics;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.concurrent.atomic.AtomicInteger;

import org.sonatype.nexus.common.analytics.AggregatedEventMetric;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(community = true)
public class BlockingStateMetric implements
    AggregatedEventMetric
{

  /**
   * The AtomicInteger lets concurrent event handlers increment it without losing counts.
   */
  private final AtomicInteger counter;

  public BlockingStateMetric() {
    this.counter = new AtomicInteger(0);
  }

  @Override
  public int get() {
    return counter.get();
  }

  @Override
  public void reset() {
    counter.set(0);
  }

  @Override
  public void increment() {
    counter.getAndIncrement();
  }
}
