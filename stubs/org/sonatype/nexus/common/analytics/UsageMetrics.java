// Stand-in for the host repository manager's API (stubs/): the usage metrics that the host aggregated.
package org.sonatype.nexus.common.analytics;

import java.util.Map;

public interface UsageMetrics
{
  Map<String, Object> getMetrics();
}
