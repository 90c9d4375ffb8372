package dev.selviren.web;

import dev.selviren.core.Lookup;
import dev.selviren.selenide.SelenideAgent;

import org.openqa.selenium.WebDriver;

/**
 * Web operations on top of SelenideAgent. Selectors are resolved through a Lookup, and in
 * RemoteWebAgent every timeout is in seconds.
 */
public interface WebAgent extends SelenideAgent {

    // TODO why is this lifecycle method added ?
    void open(String relativeOrAbsoluteUrl);

    // TODO maybe remove ?
    void selectOption(String selector, Lookup type, int timeout, int actionDelay, int... indexes);

    // TODO maybe remove ?
    void selectOption(String selector, Lookup type, int timeout, int actionDelay, String... texts);

    // TODO maybe remove ?
    void selectOptionByValue(String selector, Lookup type, int timeout, int actionDelay,
            String... values);

    // TODO maybe extract ?
    void refreshPage();

    // TODO maybe extract ?
    void maximizeWindow();

    // TODO maybe extract ?
    void switchToIframe(String selector, Lookup type, int timeout);

    // TODO maybe extract ?
    void switchToDefaultContent();
    
    //TODO maybe remove
	@Override
	WebDriver getDriver();
	
}
