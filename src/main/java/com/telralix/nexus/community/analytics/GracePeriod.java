/*
 * Works out when the grace period ends after usage limits were first exceeded. The oldest
 * first-exceeded timestamp comes from user Preferences and from encrypted entries in the global
 * key-value store. That timestamp plus 30 or 45 days is cached in gracePeriodEnds. The constructor
 * queues one calculation, and each UsageMetricsAggregatedEvent recalculates it. While nothing has
 * been found the field stays null, and isInGracePeriod treats null as still in grace.
 */
package com.telralix.nexus.community.analytics;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.analytics.limits.UsageLimitUtil;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.prefs.Preferences;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.UsageMetricsAggregatedEvent;
import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.sonatype.nexus.common.time.DateHelper;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.sonatype.nexus.repository.proxy.GracePeriodInterceptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Report based grace period settings.
 *
 *
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(community = true)
public class GracePeriod
    extends ComponentSupport
    implements EventAware, GracePeriodInterceptor
{

  public static final String PREFS_PATH = "org/sonatype/nexus/community";
  /**
   * Stays null until a first-exceeded date is found. The calculation only ever assigns a non-null
   * value here, so the field never goes back to null.
   */
  private Instant gracePeriodEnds;

  private final SecretsService secretsService;

  private final GlobalKeyValueStore globalKeyValueStore;

  @Autowired
  public GracePeriod(
      final SecretsService secretsService,
      final GlobalKeyValueStore globalKeyValueStore,
      final PeriodicJobService periodicJobService)
  {
    this.secretsService = secretsService;
    this.globalKeyValueStore = globalKeyValueStore;
    // Queues the first calculation with the periodic job service, passing 0. Before it has run,
    // findGracePeriodEnds returns null.
    periodicJobService.runOnce(this::calculateGracePeriodEnds, 0);
  }

  /**
   * Return grace period expiration date
   *
   * @return Instant the instant at which this grace period ends
   */
  public Instant findGracePeriodEnds() {
    return this.gracePeriodEnds;
  }

  public void calculateGracePeriodEnds() {

    Date prefDate = getOldestDateFromPreferences();
    Date dbDate = getOldestDateFromDB();

    // When neither source has a date, the cached end is left as it was.
    if (prefDate != null || dbDate != null) {
      Date oldestDate = DateHelper.oldestDate(
          Arrays.asList(prefDate, dbDate)
      );
      // For a first-exceeded instant T, the end is T plus 45 days, or T plus 30 days if the key
      // checked below exists.
      this.gracePeriodEnds = oldestDate.toInstant().plus(getGracePeriodDays(), ChronoUnit.DAYS);
    }
  }

  private int getGracePeriodDays(){

    // Only whether the key is present matters; its stored value is never read.
    if (globalKeyValueStore.getString("UNGPD").isPresent()) {
      return 30;
    }

    return 45;
  }

  @Subscribe
  @AllowConcurrentEvents
  public void on(UsageMetricsAggregatedEvent event) {
    // refresh cached value when metrics was aggregated
    calculateGracePeriodEnds();
  }

  private Date getOldestDateFromPreferences() {
    Preferences preferences = Preferences.userRoot().node(PREFS_PATH);

    // A missing preference reads as 0.
    long componentTotalCount = preferences.getLong("component_total_count_exceeded", 0);
    long peakRequests = preferences.getLong("peak_requests_per_day_exceeded", 0);

    return DateHelper.oldestDateFromLongs(Arrays.asList(componentTotalCount, peakRequests));
  }

  private Date getOldestDateFromDB() {

    String firstExceededDateComponentKey =
        UsageLimitUtil.getFirstExceededDateKeyMasked("component_total_count_exceeded");
    String firstExceededDateRequestKey =
        UsageLimitUtil.getFirstExceededDateKeyMasked("peak_requests_per_day_exceeded");

    // Returns null only if both keys are missing. If just one exists, the other comes back as 0
    // from getFirstExceededDateTimestamp.
    if (!globalKeyValueStore.getString(firstExceededDateComponentKey).isPresent() &&
        !globalKeyValueStore.getString(firstExceededDateRequestKey).isPresent()) {
      return null;
    }

    long componentTotalCount = getFirstExceededDateTimestamp(firstExceededDateComponentKey);
    long peakRequests = getFirstExceededDateTimestamp(firstExceededDateRequestKey);

    return DateHelper.oldestDateFromLongs(Arrays.asList(componentTotalCount, peakRequests));
  }

  private long getFirstExceededDateTimestamp(String key) {
    String encryptedFirstUsed = globalKeyValueStore.getString(key).orElse(null);

    // An absent or empty stored value gives 0 rather than an error.
    if (encryptedFirstUsed == null || encryptedFirstUsed.isEmpty()) {
      return 0;
    }

    // The decrypted secret is turned into a String so its text can be checked against the numeric
    // pattern.
    String longAsString = String.valueOf(secretsService.from(encryptedFirstUsed).decrypt());
    String matchesOnlyNumbersRegex = "-?\\d+";

    // The pattern accepts only an optional minus sign followed by digits. Any other text is logged
    // and gives 0.
    if (!longAsString.matches(matchesOnlyNumbersRegex)) {
      log.error(longAsString + " is not a valid long");
      return 0;
    }

    return Long.parseLong(longAsString);
  }

  /**
   * Return formated grace period expiration date
   *
   * @return String the grace period end date
   */
  @Override
  public String findFormatedGracePeriodEnds() {
    Instant gracePeriod = findGracePeriodEnds();
    // Returns an empty string when no end has been calculated yet.
    if(gracePeriod != null){
      return DateHelper.isoFormatter(gracePeriod);
    }
    return "";
  }

  @Override
  public boolean isInGracePeriod() {
    Instant gracePeriodEndUTC = findGracePeriodEnds();
    // Null means still in grace. Otherwise the end must be strictly after now, so at the exact end
    // instant the period is over.
    return gracePeriodEndUTC == null || gracePeriodEndUTC.isAfter(Instant.now());
  }
}
