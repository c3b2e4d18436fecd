// Stand-in for the host repository manager's API (stubs/): a text payload.
package org.sonatype.nexus.repository.view.payloads;

public record StringPayload(String text, String contentType)
{
}
