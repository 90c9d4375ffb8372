/*
 * Keeps one configuration per JUnit run by caching Config.load() in the root context's global
 * store under the Config class key, so every test reads the same instance; the other helpers read
 * keys through it or through a given Config.
 */
package dev.selviren.config;

import org.junit.jupiter.api.extension.ExtensionContext;

public final class ConfigHelper {

    private ConfigHelper() {
    }

    public static Config getConfig(ExtensionContext context) {
        return context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL)
                .getOrComputeIfAbsent(Config.class, k -> Config.load(), Config.class);
    }

    /**
     * @return the key's value as a Boolean, or null when absent
     */
    public static Boolean getBoolean(ExtensionContext context, String key) {
        String value = getConfig(context).get(key);
        // Unlike Config.getBoolean, an absent key gives null rather than false; any present text
        // other than "true" (ignoring case) gives FALSE.
        return value == null ? null : Boolean.valueOf(value);
    }

    public static String getOrThrow(Config config, String key) {
        String value = config.get(key);
        if (value == null) throw new IllegalStateException(String.format("Config key '%s' is missing", key));
        return value;
    }
}
