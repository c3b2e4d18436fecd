// Stand-in for the host repository manager's API (stubs/): a repository format.
package org.sonatype.nexus.repository;

public record Format(String getValue)
{
}
