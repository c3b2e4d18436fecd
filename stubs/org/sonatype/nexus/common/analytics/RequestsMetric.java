// Stand-in for the host repository manager's API (stubs/): a request counter that the host's analytics reads and resets.
package org.sonatype.nexus.common.analytics;

public interface RequestsMetric
{
  long get();

  void reset();

  void increment();
}
