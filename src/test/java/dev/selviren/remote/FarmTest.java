/*
 * Starts one farm stub per test class and publishes its URL as the webdriver.url system property,
 * which Config.get checks before the properties file; the property is cleared before the stub
 * stops.
 */
package dev.selviren.remote;

import dev.selviren.core.spring.Core;
import dev.selviren.stubs.FarmStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Starts the farm stand-in for a test class. */
abstract class FarmTest {
    static FarmStub farm;
    static Core core = new Core();

    @BeforeAll
    static void startFarm() throws Exception {
        farm = FarmStub.start(0);
        System.setProperty("webdriver.url", farm.url());
    }

    @AfterAll
    static void stopFarm() throws Exception {
        System.clearProperty("webdriver.url");
        farm.stop();
    }
}
