// Stand-in for the host repository manager's API (stubs/): runs jobs in the background.
package org.sonatype.nexus.common.scheduling;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class PeriodicJobService
{
  public void runOnce(final Runnable job, final int delaySeconds) {
    CompletableFuture.runAsync(job, CompletableFuture.delayedExecutor(delaySeconds, TimeUnit.SECONDS));
  }
}
