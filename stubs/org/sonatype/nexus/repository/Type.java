// Stand-in for the host repository manager's API (stubs/): a repository type.
package org.sonatype.nexus.repository;

public interface Type
{
}
