package dev.selviren.core.webdriver;

import org.openqa.selenium.WebDriver;

/**
 * A proxy object which represents a remote web driver server.
 */
public interface RemoteDriverAgent {

    /**
     * Get a driver connected to this web driver server
     *
     * @return The web driver
     */
    WebDriver getDriver();
}
