// Stand-in for the host repository manager's API (stubs/): posted when the usage metrics were aggregated.
package org.sonatype.nexus.common.event;

public record UsageMetricsAggregatedEvent()
{
}
