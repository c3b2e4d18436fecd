// Stand-in for the host repository manager's API (stubs/): marks a component of the host's REST layer.
package org.sonatype.nexus.rest;

public interface Component
{
}
