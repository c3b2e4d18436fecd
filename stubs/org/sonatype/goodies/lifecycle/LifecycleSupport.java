// Stand-in for the host repository manager's API (stubs/): base class of components that the host starts.
package org.sonatype.goodies.lifecycle;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class LifecycleSupport
    extends ComponentSupport
{
  public void start() {
    doStart();
  }

  protected void doStart() {
  }
}
