/*
 * Checks the configuration read from the test classpath's properties resource: typed lookups with
 * defaults, a prefixed view that falls back to plain keys, and system properties that win over the
 * file while they are set.
 */
package dev.selviren.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void readsTypedValuesPrefixedViewsAndSystemProperties() {
        Config config = Config.load();
        assertEquals("Marvin", config.get("sample.name"));
        // The default 7 is an Integer, so the text "42" is converted to Integer; for an absent key
        // the default itself comes back.
        assertEquals(42, (int) config.getOrDefault("sample.count", 7));
        assertEquals(7, (int) config.getOrDefault("sample.absent", 7));
        assertTrue(config.getBoolean("sample.enabled"));
        // Boolean.parseBoolean turns the null of an absent key into false.
        assertFalse(config.getBoolean("sample.absent"));
        assertNull(config.get("sample.absent"));

        Config view = new Config(config, "pn5");
        assertEquals("Prefixed Marvin", view.get("sample.name"));
        assertEquals(42, (int) view.getOrDefault("sample.count", 0));

        // load() caches the file's values, but get calls System.getProperty on every lookup, so a
        // property set after loading still overrides the file, and clearing it brings the file
        // value back.
        System.setProperty("sample.overridden", "from-system");
        try {
            assertEquals("from-system", config.get("sample.overridden"));
        } finally {
            System.clearProperty("sample.overridden");
        }
        assertEquals("from-file", config.get("sample.overridden"));
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> ConfigHelper.getOrThrow(config, "sample.absent"));
        assertTrue(e.getMessage().contains("sample.absent"));
    }
}
