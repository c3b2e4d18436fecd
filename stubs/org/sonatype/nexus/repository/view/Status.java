// Stand-in for the host repository manager's API (stubs/): a response status.
package org.sonatype.nexus.repository.view;

public record Status(boolean successful, int code)
{
  public static Status failure(final int code) {
    return new Status(false, code);
  }
}
