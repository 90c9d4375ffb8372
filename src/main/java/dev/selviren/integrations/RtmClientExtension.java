/*
 * Before a test class runs, registers one RtmClient in the JUnit global store, but only when the
 * config contains rtm.token. getOrComputeIfAbsent keyed by the class means later test classes
 * reuse the first client instead of building another.
 */
package dev.selviren.integrations;

import dev.selviren.config.Config;
import dev.selviren.config.ConfigHelper;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

public class RtmClientExtension implements BeforeAllCallback {
  @Override
  public void beforeAll(final ExtensionContext context) {

      final Config config = ConfigHelper.getConfig(context);

      if (config.containsKey("rtm.token")) {
        initRtmClient(context);
      }
  }

  private void initRtmClient(final ExtensionContext context) {
    context.getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent(RtmClient.class, k -> new RtmClient(ConfigHelper.getConfig(context)));
  }
}
