/*
 * Supplies usage-related state as a map under fixed keys, for the community edition only.
 * Evaluator results go unchanged to subjects permitted "nexus:*"; for everyone else, two metrics
 * have their values zeroed. The map also carries the grace period end text and the dates when the
 * component and request limits were last exceeded, read from epoch-millisecond strings in the
 * global key-value store. It also carries a three-way throttling label and the hard limits. Every
 * value is recomputed on each getState call.
 */
package com.telralix.nexus.community.analytics.internal;

import com.google.common.collect.ImmutableMap;
import com.telralix.analytics.CommunityAnalyticsConstants;
import com.telralix.analytics.ContentUsageEvaluatorManager;
import com.telralix.analytics.EvaluatorResult;
import com.telralix.analytics.limits.ContentUsageLimits;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.community.analytics.ContentUsage;
import com.telralix.nexus.community.analytics.GracePeriod;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.sonatype.nexus.rapture.StateContributor;
import org.sonatype.nexus.security.authz.WildcardPermission2;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(community = true)
public class ContentUsageStateContributor
    extends ComponentSupport
    implements StateContributor
{
  /**
   * These key strings are what consumers of the state map look up, so renaming one changes the
   * published contract.
   */
  public static final String CONTENT_USAGE_EVALUATION_RESULT = "nexus.community.contentUsageEvaluationResult";

  public static final String GRACE_PERIOD_ENDS = "nexus.community.gracePeriodEnds";

  public static final String LAST_EXCEEDED_COMPONENT_COUNT_LIMIT_DATE = "nexus.community.componentCountLimitDateLastExceeded";

  public static final String LAST_EXCEEDED_REQUEST_PER_24_HOURS_LIMIT_DATE = "nexus.community.requestPer24HoursLimitDateLastExceeded";

  public static final String THROTTLING_STATUS = "nexus.community.throttlingStatus";

  public static final String USAGE_LIMITS = "nexus.community.usageLimits";

  private static final String TOTAL_COMPONENTS = "Total Components";

  private static final String MAX_REQUESTS = "Max Requests per 24 Hours";

  /**
   * Fraction of a hard limit at which findThrottlingStatus reports CLOSE_TO_LIMIT instead of
   * UNDER_LIMITS.
   */
  private static final double LIMIT_PERCENTAGE = 0.75;

  public static final String OVER_LIMITS = "Over limits";

  private static final String UNDER_LIMITS = "Under limits";

  public static final String CLOSE_TO_LIMIT = "75% usage";

  private final ContentUsageEvaluatorManager contentUsageEvaluatorManager;

  private final GlobalKeyValueStore globalKeyValueStore;

  private final ContentUsage contentUsage;

  private final GracePeriod gracePeriod;

  @Autowired
  public ContentUsageStateContributor(ContentUsageEvaluatorManager contentUsageEvaluatorManager,
                                      GlobalKeyValueStore globalKeyValueStore,
                                      ContentUsage contentUsage,
                                      GracePeriod gracePeriod)
  {
    this.contentUsageEvaluatorManager = Objects.requireNonNull(contentUsageEvaluatorManager);
    this.globalKeyValueStore = Objects.requireNonNull(globalKeyValueStore);
    this.contentUsage = Objects.requireNonNull(contentUsage);
    this.gracePeriod = Objects.requireNonNull(gracePeriod);
  }

  @Override
  public Map<String, Object> getState() {

    // Each finder runs once per call, so the map reflects evaluator results, store contents and
    // the caller's permissions at that moment.
    List<EvaluatorResult> contentUsageEvaluations = findEvaluatorResults();
    String gracePeriodEnds = gracePeriod.findFormatedGracePeriodEnds();
    // The key-value store keys differ from the map keys; the stored values are epoch-millisecond
    // strings.
    String lastExceededComponentCountLimitDate = findLastExceededLimitDate("component_total_count_exceeded");
    String lastExceededRequestPer24HoursLimitDate = findLastExceededLimitDate("peak_requests_per_day_exceeded");
    String throttlingStatus = findThrottlingStatus();
    Map<String, Long> usageLimits = findUsageLimits();

    // ImmutableMap.of rejects null values, so every finder here must return non-null;
    // findLastExceededLimitDate returns "" for absent or unparseable dates.
    return ImmutableMap.of(
        CONTENT_USAGE_EVALUATION_RESULT, contentUsageEvaluations,
        GRACE_PERIOD_ENDS, gracePeriodEnds,
        LAST_EXCEEDED_COMPONENT_COUNT_LIMIT_DATE, lastExceededComponentCountLimitDate,
        LAST_EXCEEDED_REQUEST_PER_24_HOURS_LIMIT_DATE, lastExceededRequestPer24HoursLimitDate,
        THROTTLING_STATUS, throttlingStatus,
        USAGE_LIMITS, usageLimits
    );
  }

  /**
   * The permission check uses the Shiro subject bound to the calling thread, so the same instance
   * returns different data per caller.
   */
  public List<EvaluatorResult> findEvaluatorResults() {
    final List<EvaluatorResult> results = contentUsageEvaluatorManager.getEvaluatorResults();
    final Subject subject = SecurityUtils.getSubject();
    final boolean isAdmin = isAdmin(subject);

    if (isAdmin) {
      return results; // Full data for admins
    }
    else {
      return maskEvaluatorResults(results); // Masked data for non-admins
    }
  }

  /**
   * A new list is built in the same order; the manager's list is left untouched.
   */
  private List<EvaluatorResult> maskEvaluatorResults(List<EvaluatorResult> results) {
    List<EvaluatorResult> newResults = new ArrayList<>();
    for (EvaluatorResult result : results) {
      newResults.add(maskEvaluatorResult(result));
    }
    return newResults;
  }

  private EvaluatorResult maskEvaluatorResult(final EvaluatorResult result) {
    // Only the value is replaced with 0L; limits, utilization and aggregates are copied. For
    // example, "peak_requests_per_day" with value 120 becomes 0, while any other metric name
    // returns the same instance.
    if (isSensitiveMetric(result.getMetricName())) {
      return new EvaluatorResult(
          result.getMetricName(),
          0L, // masked sensitive value
          result.getLimits(),
          result.getUtilization(),
          result.getAggregates()
      );
    }
    return result;
  }

  private boolean isSensitiveMetric(String metricName) {
    return "component_total_count".equals(metricName) || "peak_requests_per_day".equals(metricName);
  }

  private boolean isAdmin(final Subject subject) {
    // Only subjects permitted on the "nexus:*" wildcard count as admin; narrower grants see masked
    // results.
    return subject.isPermitted(new WildcardPermission2("nexus:*"));
  }

  public String findLastExceededLimitDate(String limitKey) {
    // An absent key yields "". For example, "0" with a UTC system zone formats as
    // "1970-01-01T00:00:00Z".
    Optional<String> timestampOptional = globalKeyValueStore.getString(limitKey);
    if (timestampOptional.isPresent()) {
      String timestamp = timestampOptional.get();
      try {
        long epochMillis = Long.parseLong(timestamp);
        Instant instant = Instant.ofEpochMilli(epochMillis);
        OffsetDateTime dateTime = OffsetDateTime.ofInstant(instant, ZoneId.systemDefault());
        return dateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
      }
      catch (NumberFormatException e) {
        // A non-numeric stored value is logged and falls through to "", so one bad entry does not
        // break getState.
        log.error("Failed to parse timestamp: {}", timestamp, e);
      }
    }
    return "";
  }

  public String findThrottlingStatus() {
    final Map<String, Long> metrics = contentUsage.getMetrics();
    // These aggregate keys differ from the metric names masked above; a missing entry is null and
    // simply skips that comparison.
    final Long componentTotalCount = metrics.get("aggregated_components_count");
    final Long requestsCount = metrics.get("requests_per_last_24h");

    // shouldBlock wins outright and no grace period check happens here, so the label reads "Over
    // limits" even while uploads are still allowed.
    if (contentUsage.shouldBlock()) {
      return OVER_LIMITS;
    }
    else if ((componentTotalCount != null && componentTotalCount >= (LIMIT_PERCENTAGE *
            CommunityAnalyticsConstants.COMPONENTS_HARD_LIMIT)) ||
        (requestsCount != null && requestsCount >= (LIMIT_PERCENTAGE *
            CommunityAnalyticsConstants.REQUESTS_HARD_LIMIT))) {
      // The Long count is compared with a double threshold; with a hard limit of 1000, a count of
      // 750 qualifies and 749 does not, and either metric alone is enough.
      return CLOSE_TO_LIMIT;
    }
    return UNDER_LIMITS;
  }

  public Map<String, Long> findUsageLimits() {
    // The keys are display labels, and the values come from ContentUsageLimits rather than the
    // constants used for the 75% threshold.
    return ImmutableMap.of(
        TOTAL_COMPONENTS, ContentUsageLimits.getTotalComponentHardLimit(),
        MAX_REQUESTS, ContentUsageLimits.getRequestsPerDayHardLimit()
    );
  }
}
