// Stand-in for the host repository manager's API (stubs/): a repository.
package org.sonatype.nexus.repository;

public record Repository(String name, Type getType, Format getFormat)
{
}
