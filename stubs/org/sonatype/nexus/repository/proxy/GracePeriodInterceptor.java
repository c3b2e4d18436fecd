// Stand-in for the host repository manager's API (stubs/): the grace period that the host consults.
package org.sonatype.nexus.repository.proxy;

public interface GracePeriodInterceptor
{
  String findFormatedGracePeriodEnds();

  boolean isInGracePeriod();
}
