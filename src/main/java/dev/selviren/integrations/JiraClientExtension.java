/*
 * A JUnit BeforeAll extension that creates a JiraClient when the configuration has a server,
 * username and password. It stores the client in the GLOBAL namespace of the extension context's
 * store, keyed by the JiraClient class. Creating the client sends no request, because login is
 * deferred until its first call.
 */
package dev.selviren.integrations;

import dev.selviren.config.Config;
import dev.selviren.config.ConfigHelper;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

public class JiraClientExtension implements BeforeAllCallback {

    @Override
    public void beforeAll(ExtensionContext context) {
        Config config = ConfigHelper.getConfig(context);
        // Without all three keys no client is stored, so anything looking up JiraClient in the
        // store finds nothing.
        if (config.containsKey("jira.server") && config.containsKey("jira.username") && config.containsKey("jira.password")) {
            initJiraClient(context);
        }
    }

    private void initJiraClient(ExtensionContext context) {
        // getOrComputeIfAbsent builds the client only if the store does not already hold one under
        // this key.
        context.getStore(ExtensionContext.Namespace.GLOBAL)
                .getOrComputeIfAbsent(JiraClient.class, k -> new JiraClient(ConfigHelper.getConfig(context)));
    }
}
