// Stand-in for the host repository manager's API (stubs/): HTTP method helpers.
package org.sonatype.nexus.repository.http;

public final class HttpMethods
{
  private HttpMethods() {
  }

  public static boolean isUpload(final String action) {
    return "PUT".equals(action) || "POST".equals(action);
  }
}
