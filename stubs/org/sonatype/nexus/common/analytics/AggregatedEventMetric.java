// Stand-in for the host repository manager's API (stubs/): an event counter that the host's analytics reads and resets.
package org.sonatype.nexus.common.analytics;

public interface AggregatedEventMetric
{
  int get();

  void reset();

  void increment();
}
