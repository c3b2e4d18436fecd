// Stand-in for the host repository manager's API (stubs/): marks a component that the host registers with its event manager.
package org.sonatype.nexus.common.event;

public interface EventAware
{
  interface Asynchronous
  {
  }
}
