// Stand-in for the host repository manager's API (stubs/): posted for a throttled upload; blocked tells whether it was refused.
package org.sonatype.nexus.common.event;

public record HostedThrottledRequestEvent(boolean blocked)
{
}
