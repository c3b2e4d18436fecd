package com.telralix.analytics;

import java.util.Map;

/**
 * One metric evaluated against its hard limit; utilization is the value as a percentage of the limit.
 */
public record EvaluatorResult(String metricName, long value, long limits, double utilization,
                              Map<String, Object> aggregates)
{
  public String getMetricName() {
    return metricName;
  }

  public long getValue() {
    return value;
  }

  public long getLimits() {
    return limits;
  }

  public double getUtilization() {
    return utilization;
  }

  public Map<String, Object> getAggregates() {
    return aggregates;
  }
}
