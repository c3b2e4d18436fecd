/*
 * Drives the community module through the example host. Each test writes host state as properties
 * lines and loads the module in an edition. Most tests then post one UsageMetricsAggregatedEvent
 * and check repository requests, REST uploads, UI state or metric beans. The first group follows
 * each job end to end. The second group pins the rules the jobs rest on: blocking at 40000
 * components or 100000 requests, a 45-day grace period that becomes 30 days once an "UNGPD" entry
 * exists, the 75% close-to-limit point and EULA gating.
 */
package com.telralix.nexus.community.analytics;

import com.google.common.eventbus.Subscribe;
import com.telralix.analytics.EvaluatorResult;
import com.telralix.analytics.limits.UsageLimitUtil;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.community.analytics.handler.ThrottlingContributedHandler;
import com.telralix.nexus.community.analytics.internal.ContentUsageStateContributor;
import example.ExampleHost;

import java.io.StringReader;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.common.event.HostedThrottledRequestEvent;
import org.sonatype.nexus.common.event.UsageMetricsAggregatedEvent;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.repository.view.Response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each job through the module as the example host loads it, then the rules that the jobs rest on.
 */
class CommunityModuleTest
{
  /**
   * The example host maps "count." lines to usage metrics, keyed by the text after the prefix.
   */
  private static final String COMPONENTS = "count.aggregated_components_count=";

  private static final String REQUESTS = "count.requests_per_last_24h=";

  /**
   * The example host stores these lines encrypted, under the SHA-256 mask of the text after the
   * prefix.
   */
  private static final String FIRST_EXCEEDED = "firstExceeded.component_total_count_exceeded=";

  /**
   * Added to every load. A "hosted," value gives a hosted repository and any other value a
   * non-hosted type. The text after the comma is the format.
   */
  private static final String[] REPOSITORIES = {
      "repository.releases=hosted,maven2", "repository.nuget=hosted,nuget", "repository.central=proxy,maven2"};

  private ExampleHost host;

  /**
   * The list is new for each test, since JUnit creates a fresh test instance per test method by
   * default.
   */
  private final List<HostedThrottledRequestEvent> posted = new ArrayList<>();

  @AfterEach
  void close() {
    host.context.close();
  }

  private ExampleHost load(final String... entries) throws Exception {
    Properties file = new Properties();
    // Entries and repository lines form one properties text. If a key repeats, Properties.load
    // keeps the last value.
    file.load(new StringReader(String.join("\n", entries) + "\n" + String.join("\n", REPOSITORIES)));
    host = new ExampleHost(file, "community");
    return host;
  }

  /** Loads the module, then posts the aggregation event as the host does. */
  private ExampleHost host(final String... entries) throws Exception {
    load(entries);
    // Registered before the aggregation event is posted, so every throttled-request event the
    // module posts from then on is captured.
    host.events.register(new Object()
    {
      @Subscribe
      public void on(final HostedThrottledRequestEvent event) {
        posted.add(event);
      }
    });
    // Stands for the host's aggregation run. Tests that call load() instead see the module before
    // any such event.
    host.events.post(new UsageMetricsAggregatedEvent());
    return host;
  }

  private static long daysAgo(final int days) {
    // The long literal keeps the product out of int range. For example, 50 days is 4320000000 ms,
    // which is above Integer.MAX_VALUE.
    return System.currentTimeMillis() - days * 86_400_000L;
  }

  private <T> T bean(final Class<T> type) {
    return host.context.getBean(type);
  }

  // Jobs

  @Test
  void loadCreatesAndJoinsEveryComponent() throws Exception {
    host("eula.accepted=true");
    assertEquals(8, host.context.getBeansWithAnnotation(ConditionalOnEdition.class).size());
    // With the EULA accepted and no metrics, a hosted upload reaches the end of the chain and is
    // served with 200.
    assertEquals(200, host.request("releases", "PUT").status().code());
  }

  @Test
  void usageStateBlocksOnEventOverLimit() throws Exception {
    // 40000 equals the component limit, and the test expects blocking at equality, not only above
    // it.
    host(COMPONENTS + "40000", REQUESTS + "5");
    ContentUsage usage = bean(ContentUsage.class);
    assertTrue(usage.shouldBlock());
    assertEquals(Map.of("aggregated_components_count", 40000L, "requests_per_last_24h", 5L), usage.getMetrics());
    assertEquals(1, bean(BlockingStateMetric.class).get());
  }

  @Test
  void gracePeriodIsComputedWhenCreated() throws Exception {
    long first = daysAgo(10);
    // Uses load(), so no aggregation event is posted. The expected end must come from work the
    // bean does on its own once created.
    load(FIRST_EXCEEDED + first);
    GracePeriod gracePeriod = bean(GracePeriod.class);
    // Polls at most 100 times with 20 ms pauses, about 2 seconds in all, because the value may be
    // set on another thread.
    for (int i = 0; i < 100 && gracePeriod.findGracePeriodEnds() == null; i++) {
      Thread.sleep(20);
    }
    // Worked: a limit first exceeded 10 days ago plus 45 days gives an end 35 days from now, so
    // the instance is still in grace.
    assertEquals(Instant.ofEpochMilli(first).plus(45, ChronoUnit.DAYS), gracePeriod.findGracePeriodEnds());
    assertTrue(gracePeriod.isInGracePeriod());
    assertEquals(Instant.ofEpochMilli(first).plus(45, ChronoUnit.DAYS).toString(), gracePeriod.findFormatedGracePeriodEnds());
  }

  @Test
  void eulaIsAcceptedWhenStored() throws Exception {
    host("eula.accepted=true");
    assertTrue(bean(EulaStatusChecker.class).isEulaAccepted());
  }

  @Test
  void repositoryUploadOverLimitOutOfGraceIsRefused() throws Exception {
    // 50 days ago plus 45 days ended 5 days ago. With the grace period over, a hosted PUT at the
    // component limit is refused.
    host("eula.accepted=true", COMPONENTS + "40000", FIRST_EXCEEDED + daysAgo(50));
    Response response = host.request("releases", "PUT");
    assertEquals(403, response.status().code());
    assertTrue(response.payload().text().endsWith("INSTANCE ID: " + bean(NodeAccess.class).getId()));
    assertEquals(1, bean(BlockedRequestsMetric.class).get());
  }

  @Test
  void restUploadOverLimitOutOfGraceGets402() throws Exception {
    host("eula.accepted=true", COMPONENTS + "40000", FIRST_EXCEEDED + daysAgo(50));
    // REST uploads are refused with 402, while repository requests get 403. The refusal posts one
    // event with blocked=true.
    assertEquals(402, host.rest("multipart/form-data; boundary=x").getStatus());
    assertEquals(List.of(new HostedThrottledRequestEvent(true)), posted);
  }

  @Test
  void uiStateForAdmin() throws Exception {
    // 30000 of 40000 is 75% utilization, which the test expects to read as close to the limit. The
    // lastExceeded entry is stored in plain form as 1000 ms after the epoch and comes back as an
    // offset date-time string.
    host(COMPONENTS + "30000", REQUESTS + "5", "lastExceeded.component_total_count_exceeded=1000");
    Map<String, Object> state = host.state("admin");
    List<?> results = (List<?>) state.get(ContentUsageStateContributor.CONTENT_USAGE_EVALUATION_RESULT);
    assertEquals(30000L, ((EvaluatorResult) results.get(0)).getValue());
    assertEquals(5L, ((EvaluatorResult) results.get(1)).getValue());
    // No first-exceeded date is stored, so the grace period end is an empty string.
    assertEquals("", state.get(ContentUsageStateContributor.GRACE_PERIOD_ENDS));
    assertEquals(Instant.ofEpochMilli(1000), OffsetDateTime.parse(
        (String) state.get(ContentUsageStateContributor.LAST_EXCEEDED_COMPONENT_COUNT_LIMIT_DATE)).toInstant());
    assertEquals(ContentUsageStateContributor.CLOSE_TO_LIMIT, state.get(ContentUsageStateContributor.THROTTLING_STATUS));
    assertEquals(Map.of("Total Components", 40000L, "Max Requests per 24 Hours", 100000L),
        state.get(ContentUsageStateContributor.USAGE_LIMITS));
  }

  @Test
  void metricsAreReadAndReset() throws Exception {
    // 100000 is exactly the request limit and the grace period is over. The POST therefore counts
    // one blocked request, and the aggregation event counts one blocking-state event.
    host("eula.accepted=true", REQUESTS + "100000", FIRST_EXCEEDED + daysAgo(50));
    host.request("releases", "POST");
    BlockedRequestsMetric blocked = bean(BlockedRequestsMetric.class);
    BlockingStateMetric blocking = bean(BlockingStateMetric.class);
    assertEquals(1, blocked.get());
    assertEquals(1, blocking.get());
    blocked.reset();
    blocking.reset();
    assertEquals(0, blocked.get());
    assertEquals(0, blocking.get());
  }

  // Rules

  @Test
  void contentUsageLimits() throws Exception {
    // One below each limit does not block.
    host(COMPONENTS + "39999", REQUESTS + "99999");
    ContentUsage usage = bean(ContentUsage.class);
    assertFalse(usage.shouldBlock());
    // Changes the live metrics map and calls recalculate() directly, without an event. 100000
    // requests then blocks.
    host.metrics.put("requests_per_last_24h", 100000L);
    usage.recalculate();
    assertTrue(usage.shouldBlock());
    // With no metrics at all, blocking stops.
    host.metrics.clear();
    usage.recalculate();
    assertFalse(usage.shouldBlock());
  }

  @Test
  void blockingStateMetricCountsOnlyEventsOverLimit() throws Exception {
    host(COMPONENTS + "40000");
    BlockingStateMetric metric = bean(BlockingStateMetric.class);
    // The aggregation event in host() already counted once. This direct recalculate() leaves the
    // count at 1.
    bean(ContentUsage.class).recalculate();
    assertEquals(1, metric.get());
    // An event under the limit does not add to the count.
    host.metrics.put("aggregated_components_count", 10L);
    host.events.post(new UsageMetricsAggregatedEvent());
    assertEquals(1, metric.get());
  }

  @Test
  void gracePeriodEnd() throws Exception {
    long older = daysAgo(40);
    // Two first-exceeded dates: 40 days ago in Preferences and 10 days ago in the store. The
    // expected end uses the older one: 40 days ago plus 45, which is 5 days from now.
    host("firstExceededPrefs.peak_requests_per_day_exceeded=" + older, FIRST_EXCEEDED + daysAgo(10));
    GracePeriod gracePeriod = bean(GracePeriod.class);
    assertEquals(Instant.ofEpochMilli(older).plus(45, ChronoUnit.DAYS), gracePeriod.findGracePeriodEnds());

    // After the next event, an "UNGPD" entry, here empty, shortens the period to 30 days. 40 days
    // ago plus 30 ended 10 days ago, so grace is over.
    host.store.put("UNGPD", "");
    host.events.post(new UsageMetricsAggregatedEvent());
    assertEquals(Instant.ofEpochMilli(older).plus(30, ChronoUnit.DAYS), gracePeriod.findGracePeriodEnds());
    assertFalse(gracePeriod.isInGracePeriod());

    // Preferences are cleared and the stored date is replaced by text that is not a number. The
    // expected end does not change, so the unparsable value does not replace the end computed
    // before.
    Preferences.userRoot().node(GracePeriod.PREFS_PATH).clear();
    host.store.put(UsageLimitUtil.getFirstExceededDateKeyMasked(
        "component_total_count_exceeded"), host.secrets.encrypt("not a number"));
    host.events.post(new UsageMetricsAggregatedEvent());
    assertEquals(Instant.ofEpochMilli(older).plus(30, ChronoUnit.DAYS), gracePeriod.findGracePeriodEnds());
  }

  @Test
  void eulaNotAccepted() throws Exception {
    // A missing EULA entry and an explicit false both count as not accepted.
    host();
    assertFalse(bean(EulaStatusChecker.class).isEulaAccepted());
    host.store.put(EulaStatusChecker.EULA_KEY, Map.of("accepted", false));
    assertFalse(bean(EulaStatusChecker.class).isEulaAccepted());
  }

  @Test
  void repositoryHandlerBranches() throws Exception {
    host(COMPONENTS + "40000", FIRST_EXCEEDED + daysAgo(50));
    // Without acceptance, both GET and PUT get a reply that mentions the EULA, and no blocked
    // request is counted.
    assertTrue(host.request("releases", "GET").payload().text().contains("EULA"));
    assertTrue(host.request("releases", "PUT").payload().text().contains("EULA"));
    assertEquals(0, bean(BlockedRequestsMetric.class).get());

    // Once the EULA is accepted, a proxy PUT and a hosted GET pass. The nuget hosted PUT gets 409
    // and the maven2 hosted POST gets 403.
    host.store.put(EulaStatusChecker.EULA_KEY, Map.of("accepted", true));
    assertEquals(200, host.request("central", "PUT").status().code());
    assertEquals(200, host.request("releases", "GET").status().code());
    assertEquals(409, host.request("nuget", "PUT").status().code());
    assertEquals(403, host.request("releases", "POST").status().code());
  }

  @Test
  void restInterceptorBranches() throws Exception {
    host("eula.accepted=true", COMPONENTS + "40000", FIRST_EXCEEDED + daysAgo(10));
    // Within grace (10 days ago), uploads with no Content-Type, JSON or multipart all pass. Only
    // the multipart upload posts an event, with blocked=false.
    assertEquals(200, host.rest(null).getStatus());
    assertEquals(200, host.rest("application/json").getStatus());
    assertEquals(200, host.rest("multipart/form-data").getStatus());
    assertEquals(List.of(new HostedThrottledRequestEvent(false)), posted);

    // Moving the first-exceeded date to 50 days ago and posting the event ends grace. Multipart
    // uploads then get 402, and a repeat gets 402 again.
    host.store.put(UsageLimitUtil.getFirstExceededDateKeyMasked(
        "component_total_count_exceeded"), host.secrets.encrypt(String.valueOf(daysAgo(50))));
    host.events.post(new UsageMetricsAggregatedEvent());
    assertEquals(402, host.rest("multipart/form-data").getStatus());
    assertEquals(402, host.rest("multipart/form-data").getStatus());

    // Withdrawing the EULA turns the multipart upload into 403, and no event is posted.
    host.store.put(EulaStatusChecker.EULA_KEY, Map.of("accepted", false));
    posted.clear();
    assertEquals(403, host.rest("multipart/form-data").getStatus());
    assertEquals(List.of(), posted);
  }

  @Test
  void uiStateMasksSensitiveValuesForOtherUsers() throws Exception {
    // For a non-admin user, each value comes back as 0 while utilization and aggregates stay
    // visible. Both last-exceeded dates come back empty.
    host(COMPONENTS + "40000", REQUESTS + "75000", "lastExceeded.peak_requests_per_day_exceeded=yesterday");
    Map<String, Object> state = host.state("user");
    for (Object result : (List<?>) state.get(ContentUsageStateContributor.CONTENT_USAGE_EVALUATION_RESULT)) {
      EvaluatorResult evaluated = (EvaluatorResult) result;
      assertEquals(0L, evaluated.getValue());
      assertTrue(evaluated.getUtilization() > 0);
      assertEquals(host.metrics, evaluated.getAggregates());
    }
    assertEquals("", state.get(ContentUsageStateContributor.LAST_EXCEEDED_REQUEST_PER_24_HOURS_LIMIT_DATE));
    assertEquals("", state.get(ContentUsageStateContributor.LAST_EXCEEDED_COMPONENT_COUNT_LIMIT_DATE));
    assertEquals(ContentUsageStateContributor.OVER_LIMITS, state.get(ContentUsageStateContributor.THROTTLING_STATUS));

    // Worked threshold: 29999 components is 74.9975%, but 75000 requests is 75%, so the status is
    // still close to limit. Lowering requests to 74999 too gives "Under limits", so close-to-limit
    // starts at 75% inclusive.
    host.metrics.put("aggregated_components_count", 29999L);
    host.events.post(new UsageMetricsAggregatedEvent());
    assertEquals(ContentUsageStateContributor.CLOSE_TO_LIMIT, host.state("user").get(ContentUsageStateContributor.THROTTLING_STATUS));
    host.metrics.put("requests_per_last_24h", 74999L);
    host.events.post(new UsageMetricsAggregatedEvent());
    assertEquals("Under limits", host.state("user").get(ContentUsageStateContributor.THROTTLING_STATUS));
  }

  @Test
  void otherEditionCreatesNoComponent() throws Exception {
    // A non-community edition with no properties creates none of the annotated beans.
    host = new ExampleHost(new Properties(), "pro");
    assertTrue(host.context.getBeansWithAnnotation(ConditionalOnEdition.class).isEmpty());
  }
}
