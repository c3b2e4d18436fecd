package com.telralix.nexus.community.analytics;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Objects;
import java.util.Optional;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.ApplicationLicense;
import org.sonatype.nexus.kv.GlobalKeyValueStore;
import org.sonatype.nexus.kv.NexusKeyValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This component checks the agreed or not agreed of the eula
 *
 */

@Component
@Scope("singleton")
@ConditionalOnEdition(community = true)
public class EulaStatusChecker
    extends ComponentSupport
{
  public static final String EULA_KEY = "nexus.community.eula.accepted";

  private final GlobalKeyValueStore globalKeyValueStore;

  private final ApplicationLicense applicationLicense;

  @Autowired
  public EulaStatusChecker(
      final GlobalKeyValueStore globalKeyValueStore,
      final ApplicationLicense applicationLicense)
  {
    this.globalKeyValueStore = Objects.requireNonNull(globalKeyValueStore);
    this.applicationLicense = Objects.requireNonNull(applicationLicense);
  }

  /**
   * Returns flag which indicates EULA acknowledgment status.
   * If the instance has a valid license, the EULA is considered accepted.
   *
   */
  public boolean isEulaAccepted() {
    // a licensed instance counts as accepted
    if (applicationLicense.isValid()) {
      return true;
    }

    // Without a valid license, acceptance is read from the global key-value store. An absent key
    // means not accepted.
    Optional<NexusKeyValue> eulaStatusOptional = globalKeyValueStore.getKey(EULA_KEY);

    if (eulaStatusOptional.isPresent()) {
      NexusKeyValue eulaStatusKeyValue = eulaStatusOptional.get();
      // Only a stored Boolean true counts as accepted. A missing or false "accepted" entry does
      // not. A non-Boolean value throws ClassCastException.
      Boolean accepted = (Boolean) eulaStatusKeyValue.value().get("accepted");
      if (accepted != null && accepted) {
        return true;
      }
      return false;
    }

    return false;
  }

}
