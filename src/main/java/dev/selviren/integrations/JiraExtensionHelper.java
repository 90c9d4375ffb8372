/*
 * Looks up the Jira clients kept in the global-namespace extension store, keyed by class. It
 * throws IllegalStateException when none is found, for example when the extension skipped creation
 * because a config key was missing.
 */
package dev.selviren.integrations;

import org.junit.jupiter.api.extension.ExtensionContext;

public class JiraExtensionHelper {

    public static JiraClient getClient(ExtensionContext context) {
        JiraClient jiraClient = context.getStore(ExtensionContext.Namespace.GLOBAL).get(JiraClient.class, JiraClient.class);
        if (jiraClient == null) {
            throw new IllegalStateException("Cannot find JiraClient. Is it configured correctly?");
        }
        return jiraClient;
    }

    public static JiraCloudClient getCloudClient(ExtensionContext context) {
        JiraCloudClient jiraClient = context.getStore(ExtensionContext.Namespace.GLOBAL).get(JiraCloudClient.class, JiraCloudClient.class);
        if (jiraClient == null) {
            throw new IllegalStateException("Cannot find JiraCloudClient. Is it configured correctly?");
        }
        return jiraClient;
    }
}
