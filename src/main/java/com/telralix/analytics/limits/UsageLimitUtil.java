package com.telralix.analytics.limits;

import java.nio.charset.StandardCharsets;

import com.google.common.hash.Hashing;

/**
 * Keys under which the first exceeded date of a limit is stored.
 */
public final class UsageLimitUtil
{
  private UsageLimitUtil() {
  }

  /**
   * The stored key is a one-way mask (hex SHA-256) of the limit key, never the plain key.
   */
  public static String getFirstExceededDateKeyMasked(final String limitKey) {
    return Hashing.sha256().hashString(limitKey, StandardCharsets.UTF_8).toString();
  }
}
