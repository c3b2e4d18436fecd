package com.telralix.analytics.limits;

import com.telralix.analytics.CommunityAnalyticsConstants;

/**
 * The hard limits that content usage is evaluated against.
 */
public final class ContentUsageLimits
{
  private ContentUsageLimits() {
  }

  public static long getTotalComponentHardLimit() {
    return CommunityAnalyticsConstants.COMPONENTS_HARD_LIMIT;
  }

  public static long getRequestsPerDayHardLimit() {
    return CommunityAnalyticsConstants.REQUESTS_HARD_LIMIT;
  }
}
