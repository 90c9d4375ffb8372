/*
 * Builds an Optional lookup and a blocking wait on top of the find methods of
 * InteractiveRemoteDriverAgent, which subclasses supply.
 */
package dev.selviren.core.webdriver;

import dev.selviren.core.Lookup;

import java.time.Duration;
import java.util.Optional;

import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

/**
 * Base of the agents that drive an application through a WebDriver (Appium client) session.
 */
public abstract class AppiumAgent implements InteractiveRemoteDriverAgent {

    @Override
    public Optional<WebElement> tryToFind(SearchContext context, String selector, Lookup selectorType, Duration timeout) {
        try {
            // The timeout is cut to whole seconds: 1500 ms gives 1, and under one second gives 0.
            // Only the two not-found exceptions become empty; others propagate.
            return Optional.of(find(context, selector, selectorType, (int) timeout.toSeconds()));
        } catch (NoSuchElementException | NoSuchWindowException e) {
            return Optional.empty();
        }
    }

    @Override
    public void wait(String selector, Lookup type, int timeout) {
        // The found element is discarded; the wait ends when find returns, and whatever find
        // throws propagates to the caller.
        find(selector, type, timeout);
    }
}
