// Stand-in for the host repository manager's API (stubs/): a repository response.
package org.sonatype.nexus.repository.view;

import org.sonatype.nexus.repository.view.payloads.StringPayload;

public record Response(Status status, StringPayload payload)
{
  public static class Builder
  {
    private Status status;

    private StringPayload payload;

    public Builder status(final Status status) {
      this.status = status;
      return this;
    }

    public Builder payload(final StringPayload payload) {
      this.payload = payload;
      return this;
    }

    public Response build() {
      return new Response(status, payload);
    }
  }
}
