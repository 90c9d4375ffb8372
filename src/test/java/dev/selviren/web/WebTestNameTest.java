/*
 * A subclass of WebApplicationExtension captures the selenoid:options name capability in
 * createProxy before delegating, and the test then checks its format. With manualSession, the test
 * never needs a browser session of its own.
 */
package dev.selviren.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.webdriver.Capability;
import dev.selviren.core.webdriver.ValueType;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** A project's own extension reads the test name that the library puts into the capabilities. */
@ExtendWith(WebTestNameTest.NamingExtension.class)
class WebTestNameTest {

    /**
     * This field is written by the extension while the parameter is resolved, and read by the
     * test.
     */
    static String name;

    static class NamingExtension extends WebApplicationExtension {
        @Override
        protected WebApplication createProxy(Class<? extends WebApplication> type, String driverUrl, Map<String, Object> capabilities, CoreAccessor core) {
            name = getCapabilityUnder(capabilities, "selenoid:options", "name");
            return super.createProxy(type, driverUrl, capabilities, core);
        }
    }

    @Test
    void capabilitiesCarryTestName(@Capability(key = "pn5:manualSession", value = "true", type = ValueType.BOOLEAN) WebApplication app) {
        // The name joins the method name and the parameter type, as in "... -
        // capabilitiesCarryTestName >> WebApplication / ...".
        assertTrue(name.contains(" - capabilitiesCarryTestName >> WebApplication / "), name);
    }
}
