/*
 * Filters incoming requests but checks only those whose Content-Type contains multipart/form-data.
 * The EULA is checked first, and a request is refused with 403 if it is not accepted. Next,
 * ContentUsage decides whether usage is over the limit and GracePeriod whether the grace period is
 * still running. Over the limit within grace, the request goes through and a throttled event is
 * posted with false. Once grace is over, the event is posted with true and the request is aborted
 * with 402.
 */
package com.telralix.nexus.community.analytics;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Objects;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.event.HostedThrottledRequestEvent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Filters multipart upload requests: aborts them when the EULA is not accepted, and when usage limits are
 * exceeded and the grace period is over.
 *
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(community = true)
public class ThrottlingRestApiInterceptor
    implements org.sonatype.nexus.rest.Component,
    ContainerRequestFilter
{
  /**
   * The escaped quotes make the body a JSON string, which matches the JSON content type set below.
   */
  public static final String PAYMENT_REQUIRED_MESSAGE = "\"402 PAYMENT REQUIRED, This instance is currently over the usage limit " +
      "and write restrictions are enforced. " +
      "Visit https://links.vendor.example/products/nxrm3/docs/review-usage to view your options and restore full access.\"";

  /**
   * Built once and reused for every refused upload.
   */
  private static final Response PAYMENT_REQUIRED = Response.status(Response.Status.PAYMENT_REQUIRED).
      entity(PAYMENT_REQUIRED_MESSAGE)
      .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
      .build();

  private static final String EULA_ERROR_MESSAGE =
      "\"You must accept the End User License Agreement (EULA) through the onboarding wizard or REST API before proceeding. " +
          "See https://links.vendor.example/products/nxrm3/docs/ce-onboarding for details.\"";

  private static final Response EULA_REQUIRED = Response.status(Response.Status.FORBIDDEN).
      entity(EULA_ERROR_MESSAGE)
      .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON)
      .build();

  private final ContentUsage contentUsage;

  private final GracePeriod gracePeriod;

  private final EventManager eventManager;

  private final EulaStatusChecker eulaStatusChecker;

  @Autowired
  public ThrottlingRestApiInterceptor(
      final ContentUsage contentUsage,
      final GracePeriod gracePeriod,
      final EventManager eventManager,
      final EulaStatusChecker eulaStatusChecker)
  {
    this.contentUsage = Objects.requireNonNull(contentUsage);
    this.gracePeriod = Objects.requireNonNull(gracePeriod);
    this.eventManager = Objects.requireNonNull(eventManager);
    this.eulaStatusChecker = Objects.requireNonNull(eulaStatusChecker);
  }

  /**
   * This is the request filter method; it changes the request only by aborting it.
   */
  public void filter(ContainerRequestContext requestContext) {
    String contentType = requestContext.getHeaderString(HttpHeaders.CONTENT_TYPE);

    // Requests with no Content-Type header pass through unchecked.
    if (contentType == null){
      return;
    }

    // Uses contains rather than equals, so a header with parameters, such as a boundary, still
    // matches.
    if(contentType.contains(MediaType.MULTIPART_FORM_DATA)){

        // Refused with 403 until the EULA is accepted; the usage checks below are not reached.
        if (!eulaStatusChecker.isEulaAccepted()) {
          requestContext.abortWith(EULA_REQUIRED);
          return;
        }

        // Over the limit but still in grace: the request goes on, and only an event is posted.
        if(contentUsage.shouldBlock() && gracePeriod.isInGracePeriod()){
          eventManager.post(new HostedThrottledRequestEvent(false));
        }

        // These are read again here. With grace over, the request is aborted after the event is
        // posted.
        if(contentUsage.shouldBlock() && !gracePeriod.isInGracePeriod()){
          eventManager.post(new HostedThrottledRequestEvent(true));
          requestContext.abortWith(PAYMENT_REQUIRED);
        }
    }
  }
}
