package com.telralix.analytics;

/**
 * Hard usage limits of the community edition.
 */
public final class CommunityAnalyticsConstants
{
  /** Total components. */
  public static final long COMPONENTS_HARD_LIMIT = 40_000L;

  /** Requests per 24 hours. */
  public static final long REQUESTS_HARD_LIMIT = 100_000L;

  private CommunityAnalyticsConstants() {
  }
}
