// Stand-in for the host repository manager's API (stubs/): the throttling state that the host consults.
package org.sonatype.nexus.repository.proxy;

import java.util.Map;

public interface ThrottlerInterceptor
{
  Map<String, Long> getMetrics();

  boolean shouldBlock();
}
