/*
 * Deprecated accessor for the raw WebDriver; proxies serve it through WebSupport.
 */
package dev.selviren.web;

import org.openqa.selenium.WebDriver;

@Deprecated(since = "0.5.4", forRemoval = true)
public interface WebDriverAccessor {
    WebDriver getDriver();
}
