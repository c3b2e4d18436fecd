/*
 * Decides, for each repository request, whether to let it through or refuse it, and only exists as
 * a singleton under the community edition condition. An unaccepted EULA refuses every request with
 * a 403 plain-text explanation. Otherwise, when content usage says to block and no grace period is
 * active, uploads to hosted repositories are refused with a payment-required text. Each such
 * refusal is counted in a metric and logged with this node's id. Every other request is passed on
 * through context.proceed().
 */
package com.telralix.nexus.community.analytics.handler;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.community.analytics.BlockedRequestsMetric;
import com.telralix.nexus.community.analytics.ContentUsage;
import com.telralix.nexus.community.analytics.EulaStatusChecker;
import com.telralix.nexus.community.analytics.GracePeriod;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.http.HttpMethods;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.handlers.ContributedHandler;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(community = true)
public class ThrottlingContributedHandler
    extends ComponentSupport
    implements ContributedHandler
{
  /**
   * Its shouldBlock() decides whether hosted uploads are refused; it is read on every request that
   * passes the EULA check.
   */
  private final ContentUsage contentUsage;

  /**
   * Incremented once per refused hosted upload; EULA refusals are not counted.
   */
  private final BlockedRequestsMetric blockedRequestsMetric;

  private final GracePeriod gracePeriod;

  private final EulaStatusChecker eulaStatusChecker;

  /**
   * Supplies the instance id appended to both the log line and the response body.
   */
  private final NodeAccess nodeAccess;

  @Autowired
  public ThrottlingContributedHandler(final ContentUsage contentUsage,
                                      final BlockedRequestsMetric blockedRequestsMetric,
                                      final GracePeriod gracePeriod,
                                      final EulaStatusChecker eulaStatusChecker,
                                      final NodeAccess nodeAccess) {
    // Each collaborator is checked at construction, so a missing bean fails with
    // NullPointerException here rather than later inside handle.
    this.contentUsage = Objects.requireNonNull(contentUsage);
    this.blockedRequestsMetric = Objects.requireNonNull(blockedRequestsMetric);
    this.gracePeriod = Objects.requireNonNull(gracePeriod);
    this.eulaStatusChecker = Objects.requireNonNull(eulaStatusChecker);
    this.nodeAccess = Objects.requireNonNull(nodeAccess);
  }

  /**
   * Rejects all requests while the EULA is not accepted, and blocks uploads to hosted repositories
   * when usage limits are exceeded outside of the grace period.
   */
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    // The EULA check runs before any usage check, so an unaccepted EULA refuses reads and writes
    // on every repository type regardless of usage or grace period.
    if (!eulaStatusChecker.isEulaAccepted()) {
      return new Response.Builder()
          .status(Status.failure(403))
          .payload(new StringPayload("You must accept the End User License Agreement (EULA) through the onboarding wizard or REST API before proceeding. See https://help.example/guide for details.", "text/plain"))
          .build();
    }
    else if (contentUsage.shouldBlock() && !gracePeriod.isInGracePeriod()) {
      // Only hosted repositories are restricted; proxy and group repositories fall through to
      // proceed() even when over limits.
      Type repositoryType = context.getRepository().getType();

      if (repositoryType instanceof HostedType) {
        return hostedHandler(context);
      }

      return context.proceed();
    }

    return context.proceed();
  }

  private Response hostedHandler(final Context context) throws Exception {
    Request request = context.getRequest();

    // Reads such as downloads still proceed on a hosted repository while over limits; only actions
    // HttpMethods classifies as uploads are refused.
    if (!HttpMethods.isUpload(request.getAction())) {
      return context.proceed();
    }

    Status status;

    // The format value is compared exactly, so "nuget" yields 409 while any other format, for
    // example "maven2", yields 403.
    if (context.getRepository().getFormat().getValue().equals("nuget")) {
      status = Status.failure(409);
    }
    else {
      status = Status.failure(403);
    }

    // The metric is bumped before the response is built, so every refused upload is counted.
    blockedRequestsMetric.increment();

    log.warn("PAYMENT REQUIRED: At current usage levels, Sonatype Nexus Repository Community Edition requires a paid license to publish or cache new components. Contact your repository administrator to resolve. " + "INSTANCE ID: " + nodeAccess.getId());

    // The body repeats the logged text, so the client sees the same instance id as the server log.
    return new Response.Builder()
        .status(status)
        .payload(
            new StringPayload(
                "PAYMENT REQUIRED: At current usage levels, Sonatype Nexus Repository Community Edition requires a " +
                    "paid license to publish or cache new components. Contact your repository administrator to resolve. "
                    + "INSTANCE ID: " + nodeAccess.getId(),
                "text/plain"))
        .build();
  }
}
