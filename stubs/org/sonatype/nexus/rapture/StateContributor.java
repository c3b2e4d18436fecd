// Stand-in for the host repository manager's API (stubs/): contributes entries to the UI state.
package org.sonatype.nexus.rapture;

import java.util.Map;

public interface StateContributor
{
  Map<String, Object> getState();
}
