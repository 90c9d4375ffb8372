/*
 * Builds a JiraCloudClient before all tests of a class, but only when the server, username and
 * token keys are all in the config. It stores the client in the global-namespace store under its
 * class.
 */
package dev.selviren.integrations;

import dev.selviren.config.Config;
import dev.selviren.config.ConfigHelper;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

public class JiraCloudClientExtension implements BeforeAllCallback {

    @Override
    public void beforeAll(ExtensionContext context) {
        Config config = ConfigHelper.getConfig(context);
        if (config.containsKey("jira.cloud.server")
                && config.containsKey("jira.cloud.username")
                && config.containsKey("jira.cloud.token")) {
            initJiraClient(context);
        }
    }

    private void initJiraClient(ExtensionContext context) {
        ExtensionContext.Store store = context.getStore(ExtensionContext.Namespace.GLOBAL);
        // getOrComputeIfAbsent reuses a client already visible from this context instead of
        // building another.
        store.getOrComputeIfAbsent(JiraCloudClient.class, k -> new JiraCloudClient(ConfigHelper.getConfig(context)));
    }
}
