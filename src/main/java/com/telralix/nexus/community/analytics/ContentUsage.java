package com.telralix.nexus.community.analytics;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.analytics.CommunityAnalyticsConstants;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Provider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.analytics.UsageMetrics;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.UsageMetricsAggregatedEvent;
import org.sonatype.nexus.repository.proxy.ThrottlerInterceptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Keeps track of latest aggregated usage metrics
 *
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(community = true)
@ManagedLifecycle(phase = ManagedLifecycle.Phase.SERVICES)
public class ContentUsage
    extends LifecycleSupport
    implements EventAware, EventAware.Asynchronous, ThrottlerInterceptor
{
  private final Provider<UsageMetrics> usageMetrics;

  /**
   * Flag means that hard-limit were exceeded
   * If true - then block all write requests until it will be lower
   */
  private final AtomicBoolean shouldBlock = new AtomicBoolean(false);

  /**
   * Latest metrics which based in cached value of aggregated metrics component
   */
  private final AtomicReference<Map<String, Long>> cachedMetrics = new AtomicReference<>(Collections.unmodifiableMap(new HashMap<>()));

  private final BlockingStateMetric blockingStateMetric;

  @Autowired
  public ContentUsage(final Provider<UsageMetrics> usageMetrics,
                      final BlockingStateMetric blockingStateMetric)
  {
    this.usageMetrics = Objects.requireNonNull(usageMetrics);
    this.blockingStateMetric = Objects.requireNonNull(blockingStateMetric);
  }

  /**
   * only for interface contract
   *
   * @return the latest cached metrics
   */
  @Override
  public Map<String, Long> getMetrics() {
    return cachedMetrics.get();
  }

  /**
   * Returns flag which indicates that it should block all write requests which comes into system
   *
   * @return true if should block all write hosted requests
   */
  @Override
  public boolean shouldBlock() {
    return shouldBlock.get();
  }

  /**
   * Only this event-driven path counts toward BlockingStateMetric. Startup and direct
   * recalculate() calls refresh the state without counting.
   */
  @Subscribe
  @AllowConcurrentEvents
  public void on(UsageMetricsAggregatedEvent event) {
    // refresh cached value when metrics was aggregated
    recalculate(true);
  }

  @Override
  protected void doStart() {
    // when component start - we need to fill up cached metrics and flag based on existing metric values
    recalculate();
  }

  /**
   * Refreshes the flag and cached metrics without incrementing BlockingStateMetric.
   */
  public void recalculate() {
    recalculate(false);
  }

  /**
   * @param blockingStateEventCounterEnable - flag , if true - will increase metric - {@link BlockingStateMetric}
   */
  @VisibleForTesting
  public void recalculate(final boolean blockingStateEventCounterEnable) {
    final Map<String, Object> metrics;
    // the provider may supply no metrics component
    if (usageMetrics.get() == null) {
      metrics = new HashMap<>();
    }
    else {
      metrics = usageMetrics.get().getMetrics();
    }
    // A missing key yields null, and a null count never triggers blocking. A null metrics
    // component therefore clears the flag. The casts assume these values are stored as Long; any
    // other type throws ClassCastException.
    Long componentTotalCount = (Long) metrics.get("aggregated_components_count");
    Long contentRequestCount = (Long) metrics.get("requests_per_last_24h");

    // Either limit alone is enough, and reaching a limit exactly already blocks because of >=.
    // With both counts null the flag becomes false.
    boolean shouldBlockState =
        (componentTotalCount != null && componentTotalCount >= CommunityAnalyticsConstants.COMPONENTS_HARD_LIMIT) ||
        (contentRequestCount != null && contentRequestCount >= CommunityAnalyticsConstants.REQUESTS_HARD_LIMIT);

    // note that Collectors#toMap doesn't support nulls as a value
    // so we use HashMap for this
    Map<String, Long> map = new HashMap<>();
    // Both keys are always present in the cached map. A value is null when the metrics component
    // did not report it.
    map.put("aggregated_components_count", componentTotalCount);
    map.put("requests_per_last_24h", contentRequestCount);
    this.shouldBlock.set(shouldBlockState);
    this.cachedMetrics.set(Collections.unmodifiableMap(map));

    // Counted once per aggregation event while over a limit, not once per blocked request.
    if(blockingStateEventCounterEnable && shouldBlockState){
      blockingStateMetric.increment();
    }
  }


}
