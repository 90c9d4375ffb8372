/*
 * Fetches the RtmClient that RtmClientExtension placed in the global store, and throws when none
 * is present, as when rtm.token was not configured.
 */
package dev.selviren.integrations;

import org.junit.jupiter.api.extension.ExtensionContext;

public class RtmExtensionHelper {
  public static RtmClient getClient(final ExtensionContext context) {
    final RtmClient rtmClient = context.getStore(ExtensionContext.Namespace.GLOBAL).get(RtmClient.class, RtmClient.class);

    if (rtmClient == null) {
      throw new IllegalStateException("Cannot find RtmClient. Is it configured correctly?");
    }

    return rtmClient;
  }
}
