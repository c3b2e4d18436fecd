// Example host (stubs/): stands for the repository manager that loads this module, and does only
// the host's part with the module's real classes. It builds the Spring context, starts and
// registers the components, passes requests through them and prints the outcomes.
package example;

import com.google.common.eventbus.Subscribe;
import com.telralix.analytics.limits.UsageLimitUtil;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.community.analytics.BlockedRequestsMetric;
import com.telralix.nexus.community.analytics.BlockingStateMetric;
import com.telralix.nexus.community.analytics.EulaStatusChecker;
import com.telralix.nexus.community.analytics.GracePeriod;
import com.telralix.nexus.community.analytics.ThrottlingRestApiInterceptor;
import com.telralix.nexus.community.analytics.handler.ThrottlingContributedHandler;
import com.telralix.nexus.community.analytics.internal.ContentUsageStateContributor;

import java.io.Reader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.config.Ini;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.text.IniRealm;
import org.apache.shiro.util.ThreadContext;
import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.resteasy.spi.Dispatcher;
import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.analytics.UsageMetrics;
import org.sonatype.nexus.common.app.ApplicationLicense;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.event.HostedThrottledRequestEvent;
import org.sonatype.nexus.common.event.UsageMetricsAggregatedEvent;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.sonatype.nexus.crypto.secrets.SecretsService;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.handlers.ContributedHandler;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

public class ExampleHost
{
  public final GlobalKeyValueStore store = new GlobalKeyValueStore();

  public final SecretsService secrets = new SecretsService();

  public final EventManager events = new EventManager();

  public final Map<String, Object> metrics = new ConcurrentHashMap<>();

  private final Map<String, Repository> repositories = new HashMap<>();

  public final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

  private final Dispatcher dispatcher = MockDispatcherFactory.createDispatcher();

  /** The host's REST endpoint that takes uploads. */
  @Path("upload")
  public static class UploadResource
  {
    @POST
    public String upload() {
      return "uploaded";
    }
  }

  /** Stores the host's state that the file gives, then loads the module in the given edition. */
  public ExampleHost(final Properties file, final String edition) throws Exception {
    Preferences preferences = Preferences.userRoot().node(GracePeriod.PREFS_PATH);
    preferences.clear();
    for (String name : file.stringPropertyNames()) {
      String value = file.getProperty(name);
      String key = name.substring(name.indexOf('.') + 1);
      switch (name.substring(0, name.indexOf('.') + 1)) {
        case "count." -> metrics.put(key, Long.valueOf(value));
        case "firstExceeded." -> store.put(UsageLimitUtil.getFirstExceededDateKeyMasked(key), secrets.encrypt(value));
        case "firstExceededPrefs." -> preferences.putLong(key, Long.parseLong(value));
        case "lastExceeded." -> store.put(key, value);
        case "repository." -> repositories.put(key, new Repository(key,
            value.startsWith("hosted,") ? new HostedType() : new Type() { }, new Format(value.split(",")[1])));
        case "eula." -> store.put(EulaStatusChecker.EULA_KEY, Map.of("accepted", Boolean.valueOf(value)));
        default -> {
          if (name.equals("UNGPD")) {
            store.put(name, value);
          }
        }
      }
    }
    preferences.flush();

    context.getEnvironment().getPropertySources()
        .addFirst(new MapPropertySource("host", Map.of(ConditionalOnEdition.EDITION_PROPERTY, edition)));
    UsageMetrics usageMetrics = () -> metrics;
    for (Object service : List.of(store, secrets, events, new ApplicationLicense(), new PeriodicJobService(),
        new NodeAccess(), usageMetrics)) {
      context.getBeanFactory().registerSingleton(service.getClass().getName(), service);
    }
    context.scan("com.telralix");
    context.refresh();
    // Every @ManagedLifecycle bean is started at once, right after refresh, whatever phase it
    // names; a bean with that annotation that does not extend LifecycleSupport fails here with
    // ClassCastException.
    context.getBeansWithAnnotation(ManagedLifecycle.class).values().forEach(bean -> ((LifecycleSupport) bean).start());
    context.getBeansOfType(EventAware.class).values().forEach(events::register);

    context.getBeanProvider(ThrottlingRestApiInterceptor.class)
        .ifAvailable(dispatcher.getProviderFactory()::registerProviderInstance);
    dispatcher.getRegistry().addSingletonResource(new UploadResource());

    // Users live in an in-memory INI realm whose password equals the user name, which state()
    // relies on when it logs in; admin has the admin role with nexus:*, user has no role.
    Ini users = new Ini();
    users.setSectionProperty("users", "admin", "admin, admin");
    users.setSectionProperty("users", "user", "user");
    users.setSectionProperty("roles", "admin", "nexus:*");
    SecurityUtils.setSecurityManager(new DefaultSecurityManager(new IniRealm(users)));
  }

  /** Passes a repository request through the host's handler chain, which serves it at its end. */
  public Response request(final String repository, final String method) throws Exception {
    // The end of the chain answers 200 with the text served to any request and stores nothing, so
    // a request that gets past the throttling handler shows only as this reply.
    ContributedHandler serve = context -> new Response.Builder()
        .status(new Status(true, 200)).payload(new StringPayload("served", "text/plain")).build();
    List<ContributedHandler> chain = List.of(context.getBean(ThrottlingContributedHandler.class), serve);
    return new Context(repositories.get(repository), new Request(method), chain).proceed();
  }

  /** Posts an upload with that Content-Type (none when null) through RESTEasy's dispatcher. */
  public MockHttpResponse rest(final String contentType) throws Exception {
    MockHttpRequest request = MockHttpRequest.post("/upload");
    if (contentType != null) {
      request.contentType(contentType);
    }
    MockHttpResponse response = new MockHttpResponse();
    // The upload goes through RESTEasy's in-memory mock dispatcher, not over HTTP, and meets the
    // throttling interceptor only if the context held that bean when it was registered.
    dispatcher.invoke(request, response);
    return response;
  }

  /** The UI state, for that user logged in. */
  public Map<String, Object> state(final String user) {
    ThreadContext.unbindSubject();
    SecurityUtils.getSubject().login(new UsernamePasswordToken(user, user));
    return context.getBean(ContentUsageStateContributor.class).getState();
  }

  public static void main(final String[] args) throws Exception {
    Properties file = new Properties();
    try (Reader reader = Files.newBufferedReader(java.nio.file.Path.of(args[0]))) {
      file.load(reader);
    }
    ExampleHost host = new ExampleHost(file, "community");
    host.events.register(new Object()
    {
      @Subscribe
      public void on(final HostedThrottledRequestEvent event) {
        System.out.println("event " + event);
      }
    });
    host.events.post(new UsageMetricsAggregatedEvent());

    for (String name : new TreeSet<>(file.stringPropertyNames())) {
      String value = file.getProperty(name);
      if (name.startsWith("request.")) {
        String[] request = value.split(" ");
        Response response = host.request(request[0], request[1]);
        System.out.println("request " + value + " -> " + response.status().code() + " " + response.payload().text());
      }
      else if (name.startsWith("rest.")) {
        MockHttpResponse response = host.rest(value.isEmpty() ? null : value);
        System.out.println("rest upload, Content-Type '" + value + "' -> " + response.getStatus() + " "
            + response.getContentAsString());
      }
    }
    String user = file.getProperty("user", "admin");
    System.out.println("state for " + user + ": " + host.state(user));

    BlockedRequestsMetric blockedRequests = host.context.getBean(BlockedRequestsMetric.class);
    BlockingStateMetric blockingState = host.context.getBean(BlockingStateMetric.class);
    System.out.println("blocked requests: " + blockedRequests.get() + ", blocking state events: " + blockingState.get());
    blockedRequests.reset();
    blockingState.reset();
    host.context.close();
  }
}
