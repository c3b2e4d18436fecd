// Stand-in for the host repository manager's API (stubs/): the hosted repository type.
package org.sonatype.nexus.repository.types;

import org.sonatype.nexus.repository.Type;

public class HostedType
    implements Type
{
}
