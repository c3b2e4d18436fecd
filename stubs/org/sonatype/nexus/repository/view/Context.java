// Stand-in for the host repository manager's API (stubs/): a request passing through the host's handler chain.
package org.sonatype.nexus.repository.view;

import java.util.Iterator;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.handlers.ContributedHandler;

public class Context
{
  private final Repository repository;

  private final Request request;

  private final Iterator<ContributedHandler> handlers;

  public Context(final Repository repository, final Request request, final Iterable<ContributedHandler> handlers) {
    this.repository = repository;
    this.request = request;
    this.handlers = handlers.iterator();
  }

  public Repository getRepository() {
    return repository;
  }

  public Request getRequest() {
    return request;
  }

  /** Hands the request on to the next handler of the chain. */
  public Response proceed() throws Exception {
    return handlers.next().handle(this);
  }
}
