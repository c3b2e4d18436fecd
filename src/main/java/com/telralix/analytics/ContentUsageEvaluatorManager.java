/*
 * Reads the host's aggregated usage metrics on every call and turns the component total and the
 * last-24-hour request count into two results. Each result holds its hard limit, its utilization
 * as a percentage and the whole metrics map.
 */
package com.telralix.analytics;

import com.telralix.analytics.limits.ContentUsageLimits;

import jakarta.inject.Provider;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.sonatype.nexus.common.analytics.UsageMetrics;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Evaluates the host's current usage metrics against the hard limits.
 */
@Component
public class ContentUsageEvaluatorManager
{
  private final Provider<UsageMetrics> usageMetrics;

  @Autowired
  public ContentUsageEvaluatorManager(final Provider<UsageMetrics> usageMetrics) {
    this.usageMetrics = Objects.requireNonNull(usageMetrics);
  }

  public List<EvaluatorResult> getEvaluatorResults() {
    // Metrics are fetched on each call and are not kept in this class.
    Map<String, Object> aggregates = usageMetrics.get().getMetrics();
    // Callers rely on this order: the component result comes first and the request result second.
    return List.of(
        evaluate("component_total_count", aggregates.get("aggregated_components_count"),
            ContentUsageLimits.getTotalComponentHardLimit(), aggregates),
        evaluate("peak_requests_per_day", aggregates.get("requests_per_last_24h"),
            ContentUsageLimits.getRequestsPerDayHardLimit(), aggregates));
  }

  private static EvaluatorResult evaluate(final String metricName, final Object count, final long limit,
                                          final Map<String, Object> aggregates)
  {
    // A metric that is absent counts as 0. A metric that is present must be a Long.
    long value = count == null ? 0L : (Long) count;
    // Example: 30000 components against 40000 gives 100.0 * 30000 / 40000 = 75.0. The limit is
    // never 0, because both limits are the fixed constants.
    return new EvaluatorResult(metricName, value, limit, 100.0 * value / limit, aggregates);
  }
}
