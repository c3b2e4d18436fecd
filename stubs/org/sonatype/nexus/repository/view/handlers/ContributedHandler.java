// Stand-in for the host repository manager's API (stubs/): a handler that the host puts in its chain.
package org.sonatype.nexus.repository.view.handlers;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;

public interface ContributedHandler
{
  Response handle(Context context) throws Exception;
}
