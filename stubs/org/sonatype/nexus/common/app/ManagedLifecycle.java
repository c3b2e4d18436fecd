// Stand-in for the host repository manager's API (stubs/): marks a component that the host starts in the given phase.
package org.sonatype.nexus.common.app;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ManagedLifecycle
{
  Phase phase();

  enum Phase
  {
    SERVICES
  }
}
