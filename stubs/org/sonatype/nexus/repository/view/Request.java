// Stand-in for the host repository manager's API (stubs/): a repository request.
package org.sonatype.nexus.repository.view;

public record Request(String getAction)
{
}
