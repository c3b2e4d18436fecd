// Stand-in for the host repository manager's API (stubs/): this node's identity, made once at start.
package org.sonatype.nexus.common.node;

import java.util.UUID;

public class NodeAccess
{
  private final String id = UUID.randomUUID().toString();

  public String getId() {
    return id;
  }
}
