/*
 * Checks the core services injected into test methods: the local store writes into the JUnit store
 * of the test's context under the global namespace, getOrCalculate computes a value only once per
 * key, and the global store is visible from a nested class.
 */
package dev.selviren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.selviren.core.webdriver.CoreAccessorExtension;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.ExtensionContext;

@ExtendWith(CoreAccessorExtension.class)
class CoreAccessorTest {

    static class LocalStoreCheck implements AfterEachCallback {
        @Override
        public void afterEach(ExtensionContext context) {
            // Runs after the test method and reads the same context store directly, so it passes
            // only if getLocalStore wrote there.
            assertEquals("local value", context.getStore(ExtensionContext.Namespace.GLOBAL).get("local.key"));
        }
    }

    @Test
    @ExtendWith(LocalStoreCheck.class)
    void localStoreIsTheTestsGlobalNamespaceStore(CoreAccessor core) {
        core.getLocalStore().store("local.key", "local value");
        List<String> list = core.getLocalStore().getOrCalculate("list", k -> new ArrayList<>());
        assertSame(list, core.getLocalStore().getOrCalculate("list", k -> new ArrayList<>()));
        assertEquals("Marvin", core.getConfig().get("sample.name"));
        core.getGlobalStore().store("global.key", "shared");
    }

    @Nested
    class AnotherTestClass {

        @Test
        void seesTheGlobalStore(CoreAccessor core) {
            // Holds only if the outer class's test has stored this key before this test runs.
            assertEquals("shared", core.getGlobalStore().get("global.key"));
        }
    }
}
