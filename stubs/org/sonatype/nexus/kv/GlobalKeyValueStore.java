// Stand-in for the host repository manager's API (stubs/): the global key-value store, held in memory.
package org.sonatype.nexus.kv;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalKeyValueStore
{
  private final Map<String, Object> values = new ConcurrentHashMap<>();

  /** The host's side: a text value, or a map for an entry read through getKey. */
  public void put(final String key, final Object value) {
    values.put(key, value);
  }

  public Optional<String> getString(final String key) {
    return Optional.ofNullable(values.get(key)).map(String::valueOf);
  }

  @SuppressWarnings("unchecked")
  public Optional<NexusKeyValue> getKey(final String key) {
    return Optional.ofNullable(values.get(key)).filter(Map.class::isInstance)
        .map(value -> new NexusKeyValue(key, (Map<String, Object>) value));
  }
}
