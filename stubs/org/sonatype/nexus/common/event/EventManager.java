// Stand-in for the host repository manager's API (stubs/): the event manager, delivering to @Subscribe methods through Guava's EventBus.
package org.sonatype.nexus.common.event;

import com.google.common.eventbus.EventBus;

public class EventManager
{
  private final EventBus eventBus = new EventBus();

  public void register(final Object handler) {
    eventBus.register(handler);
  }

  public void post(final Object event) {
    eventBus.post(event);
  }
}
