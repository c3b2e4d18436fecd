// Stand-in for the host repository manager's API (stubs/): a key-value entry of the global store.
package org.sonatype.nexus.kv;

import java.util.Map;

public record NexusKeyValue(String key, Map<String, Object> value)
{
}
