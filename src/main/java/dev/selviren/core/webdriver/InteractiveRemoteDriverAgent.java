package dev.selviren.core.webdriver;

import dev.selviren.core.Lookup;
import dev.selviren.core.util.TestUtils;

import java.io.File;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.FluentWait;

/**
 * A {@link RemoteDriverAgent} with interactive user action methods.
 */
public interface InteractiveRemoteDriverAgent extends RemoteDriverAgent {

    /**
     * Provide a selector translation for this agent.
     * @param lookup The type to translate.
     * @return A {@link By selector} as function from given lookup.
     */
    default Function<String, By> translateLookup(Lookup lookup) {
        // find and isPresent call this, so an agent that does not override it cannot use them.
        throw new UnsupportedOperationException(
                "This agent does not support translateLookup(Lookup lookup) method");
    }

    /**
     * Get Text of element identified by the selector.
     * @param selector To identify the element.
     * @param type The selector type to be used to identify the browser element,
     *     default type is depending on the implementation.
     * @param timeout The amount of seconds to wait for the element in case it is not
     *     present.
     * @return The visible text of that element.
     */
    String getText(String selector, Lookup type, int timeout);

    /**
     * Get URL of current browser page.
     * @return The URL
     */
    String getUrl();

    /**
     * Returns the value of the given attribute.
     * @param selector To identify the element.
     * @param type The selector type to be used to identify the browser element,
     *     default type is depending on the implementation.
     * @param attribute The name of the attribute.
     * @param timeout The amount of seconds to wait for the element in case it is not
     *     present.
     * @return The value of the attribute.
     */
    String getAttribute(String selector, Lookup type, String attribute, int timeout);

    /**
     * Wait until an element is returned.
     * @param selector To identify the element.
     * @param type The selector type to be used to identify the browser element,
     *     default type is depending on the implementation.
     * @param timeout Amount of seconds to wait until element becomes visible
     */
    void wait(String selector, Lookup type, int timeout);

    /**
     * Enters the given value into a form field, specified by selector, selectorType.
     * @param selector To identify the form input field.
     * @param type The selector type to be used to identify the browser element,
     *     default type is depending on the implementation.
     * @param value The value to be entered into the field
     * @param timeout The amount of seconds to wait for the element in case it is not
     *     present
     * @param byTyping Try to let Selenium emulate real typing.
     */
    default void setValue(String selector, Lookup type, String value, int timeout, boolean byTyping) {
        // Same as the full overload with no delay before the value is set.
        setValue(selector, type, value, timeout, byTyping, 0);
    }

    /**
     * Enters the given value into a form field, specified by selector, selectorType.
     * @param selector To identify the form input field.
     * @param type The selector type to be used to identify the browser element,
     *     default type is depending on the implementation.
     * @param value The value to be entered into the field
     * @param timeout The amount of seconds to wait for the element in case it is not
     *     present
     * @param byTyping Try to let Selenium emulate real typing.
     * @param delay Amount of seconds to wait before value is set
     */
    void setValue(String selector, Lookup type,
            String value, int timeout, boolean byTyping, int delay);

    /**
     * Get size of element.
     * @param selector To identify the element.
     * @param type The selector type to be used to identify the browser element,
     *     default type is depending on the implementation.
     * @return Size to represent the widthxheight in pixel of that element.
     */
    Dimension getSize(String selector, Lookup type);

    /**
     * Find an element in context.
     * @param context To search in.
     * @param selector To identify the element.
     * @param type The selector type to be used to identify the browser element,
     *     default type is depending on the implementation.
     * @param timeout The amount of seconds to wait for the element in case it is not
     *     present.
     * @return A found element or throws {@link NoSuchElementException}
     */
    default WebElement find(SearchContext context, String selector, Lookup type, int timeout) {
        // A null context is rejected up front, so the retry loop never runs on it.
        if (context == null) {
            throw new IllegalArgumentException("Cannot lookup element: SearchContext is null");
        }

        long startTime = System.currentTimeMillis();
        // The timeout is in seconds and becomes an absolute deadline in milliseconds. Example:
        // timeout 10, started at t, gives a deadline of t + 10000.
        long deadline = startTime + (1000L * timeout);

        while (true) {
            // The time is taken before the lookup. This way the lookup's own duration counts
            // toward both the deadline and the one-second pacing.
            long currentTime = System.currentTimeMillis();
            try {
                // Only the two caught exceptions lead to a retry. Any other exception, including
                // UnsupportedOperationException from translateLookup, escapes at once.
                return context.findElement(translateLookup(type).apply(selector));
            } catch (NoSuchElementException | NoSuchWindowException e) {
                // The deadline is checked only after a failed try, so there is always at least one
                // attempt, even when the timeout is 0 or negative. The last failure is rethrown
                // unchanged.
                if (currentTime >= deadline) {
                    throw e;
                }
                // Sleeps only for what is left of one second since this try began. Example: a 300
                // ms lookup leads to a 700 ms sleep. A lookup longer than a second retries at
                // once. With timeout 10 and fast lookups, there are about 11 tries before the
                // throw.
                long timeToSleep = currentTime + 1000 - System.currentTimeMillis();
                if (timeToSleep > 0) {
                    TestUtils.threadSleep(timeToSleep);
                }
            }
        }
    }

    /**
     * Find a element in current browsing context.
     * @param selector To identify the element.
     * @param type The selector type to be used to identify the browser element.
     * @param timeout The amount of seconds to wait for the element in case it is not
     *     present.
     *     Default type is depending on the implementation.
     * @return A found element or throws {@link NoSuchElementException}
     */
    default WebElement find(String selector, Lookup type, int timeout) {
        // Searches from the driver, which makes the whole current page the context.
        return find(getDriver(), selector, type, timeout);
    }

    /**
     * Find an element in current browsing context.
     * <p>
     * Using default timeout value = 10.
     * </p>
     */
    default WebElement find(String selector, Lookup type) {
        // Default timeout of 10 seconds.
        return find(getDriver(), selector, type, 10);
    }

    /**
     * Find an element in current browsing context.
     * <p>
     * Using default timeout value = 10.<br/>
     * Using default selectorType = {@link Lookup#DEFAULT}.
     * </p>
     */
    default WebElement find(String selector) {
        // Default lookup type and a 10 second timeout.
        return find(getDriver(), selector, Lookup.DEFAULT, 10);
    }

    /**
     * Click and download a file.
     * @param selector To point to the clickable element to be clicked.
     * @param type The selector type to be used to identify the browser element,
     *     default type is depending on the implementation.
     * @param timeout The amount of seconds to wait for the element in case it is not
     *     present.
     * @param retries Amount of tries to retrigger the click event in case the
     *     download does not start
     * @return A file that was downloaded as {@link File Java File.}
     */
    File clickAndDownload(String selector, Lookup type, int timeout, int retries);

    /**
     * Click and download a file.
     * @param selector To point to the clickable element to be clicked.
     * @param type The selector type to be used to identify the browser element,
     *     default type is depending on the implementation.
     * @param timeout The amount of seconds to wait for the element in case it is not
     *     present.
     * @return A file that was downloaded as {@link File Java File.}
     */
    default File clickAndDownload(String selector, Lookup type, int timeout) {
        // A single attempt, with no retries.
        return clickAndDownload(selector, type, timeout, 0);
    }

    /**
     * Click an element.
     * @param selector To point to the clickable element to be clicked.
     * @param type The selector type
     * @param timeout The amount of seconds to wait for the element in case it is not
     *     present.
     * @param tryCoordinates Try to click the element by moving the mouse to its
     *     coordinates.
     * @param retries Amount of tries to retrigger the click event in case the click
     *     does not succeed in the first attempt.
     */
    void click(String selector, Lookup type, int timeout, boolean tryCoordinates, int retries);

    /**
     * Click an element.
     * @param selector To point to the clickable element to be clicked.
     * @param type The selector type
     * @param timeout The amount of seconds to wait for the element in case it is not
     *     present.
     * @param tryCoordinates Try to click the element by moving the mouse to its
     *     coordinates.
     */
    default void click(String selector, Lookup type, int timeout, boolean tryCoordinates) {
        // No retries.
        click(selector, type, timeout, tryCoordinates, 0);
    }

    /**
     * Click an element.
     * @param selector To point to the clickable element to be clicked.
     * @param type The selector type to be used to identify the browser element,
     *     default type is depending on the implementation.
     * @param timeout The amount of seconds to wait for the element if it is not present
     */
    default void click(String selector, Lookup type, int timeout) {
        // No coordinate click and no retries.
        click(selector, type, timeout, false, 0);
    }

    /**
     * Click an element.
     * <p>This is the same as
     * <code>click(selector, type, 10)</code></p>
     * @param selector To point to the clickable element to be clicked.
     * @param type The selector type to be used to identify the browser element,
     *     default type is depending on the implementation.
     */
    default void click(String selector, Lookup type) {
        // 10 second timeout, no coordinate click, no retries.
        click(selector, type, 10, false, 0);
    }

    /**
     * Wrapper for {@link InteractiveRemoteDriverAgent#click(String, Lookup, int, boolean, int)}
     * but with defaults values of
     * <ul>
     *     <li><strong>type</strong> = {@link Lookup#DEFAULT}</li>
     *     <li><strong>timeout</strong> = 10 </li>
     *     <li><strong>tryCoordinates</strong> = false</li>
     *     <li><strong>retries</strong> = 0</li>
     * </ul>
     */
    default void click(String selector) {
        click(selector, Lookup.DEFAULT, 10, false, 0);
    }

    /**
     * Double Click an element.
     * @param selector To point to the clickable element to be clicked.
     * @param type The selector type to be used to identify the browser element,
     *     default type is depending on the implementation.
     * @param timeout The amount of seconds to wait for the element in case it is not
     *     present
     * @param tryCoordinates Try to click the element by moving the mouse to its
     *     coordinates.
     * @param retries Amount of retries of the double click.
     */
    void doubleClick(String selector, Lookup type, int timeout, boolean tryCoordinates,
            int retries);

    /**
     * Double Click an element as a single attempt.
     * @param selector To point to the clickable element to be clicked.
     * @param type The selector type to be used to identify the browser element,
     *     default type is depending on the implementation.
     * @param timeout The amount of seconds to wait for the element in case it is not
     *     present
     * @param tryCoordinates Try to click the element by moving the mouse to its
     *     coordinates.
     */
    default void doubleClick(String selector, Lookup type, int timeout, boolean tryCoordinates) {
        // A single attempt, with no retries.
        doubleClick(selector, type, timeout, tryCoordinates, 0);
    }

    /**
     * Scrolls the located element into view.
     * @param selector To identify the element to scroll to
     * @param type The selector type to be used to identify the browser element,
     *     default type is depending on the implementation.
     * @param timeout The amount of seconds to wait for the element in case it is not
     *     present
     */
    void scrollIntoView(String selector, Lookup type, int timeout);

    /**
     * Send Keys to HTML element, which is identified by selector and
     * selectorType.
     * @param selector To identify the HTML element
     * @param type The selector type to be used to identify the browser element
     * @param delay Delay in seconds to send a key
     * @param keysToSend Keys to send, as a single key value or a charSequence.
     * @param timeout For actual implementation, timeout must be seconds.
     */
    void sendKeys(String selector, Lookup type, String keysToSend, int timeout, int delay);

    /**
     * Send Keys to HTML element, which is identified by selector and
     * selectorType.
     * @param selector To identify the HTML element
     * @param type The selector type to be used to identify the browser element,
     *     default type is depending on the implementation.
     * @param keysToSend Keys to send, as a single key value or a charSequence.
     * @param timeout For actual implementation, timeout must be in seconds.
     */
    default void sendKeys(String selector, Lookup type, String keysToSend, int timeout) {
        // No delay between keys.
        sendKeys(selector, type, keysToSend, timeout, 0);
    }

    /**
     * Send Keys to HTML element.
     * <p>
     * Using default timeout value = 10.
     * </p>
     */
    default void sendKeys(String selector, Lookup type, String keysToSend) {
        // Default timeout of 10 seconds.
        sendKeys(selector, type, keysToSend, 10);
    }

    /**
     * Send Keys to HTML element.
     * <p>
     * Using default timeout value = 10.<br/>
     * Using default selectorType = {@link Lookup#DEFAULT}.
     * </p>
     */
    default void sendKeys(
            String selector,
            String keysToSend) {
        // Default lookup type and a 10 second timeout.
        sendKeys(selector, Lookup.DEFAULT, keysToSend, 10);
    }

    /**
     * Find a web element, returns an empty Optional if not found.
     *
     * @param context To search in.
     * @param selector To point to the element to find.
     * @param selectorType The selector type.
     * @param timeout The selector timeout.
     * @return An Optional of {@link WebElement}, to make sure return object is never null.
     */
    Optional<WebElement> tryToFind(SearchContext context, String selector, Lookup selectorType,
            Duration timeout);

    /**
     * Find a web element, returns an empty Optional if not found.
     *
     * @param selector To point to the element to find.
     * @param selectorType The selector type.
     * @param timeout The selector timeout.
     * @return An Optional of {@link WebElement}, to make sure return object is never null.
     */
    default Optional<WebElement> tryToFind(String selector, Lookup selectorType,
            java.time.Duration timeout) {
        // Searches from the driver, which makes the whole current page the context.
        return tryToFind(getDriver(), selector, selectorType, timeout);
    }

    /**
     * Find a web element, returns an empty Optional if not found.
     *
     * @param selector To point to the element to find.
     * @param selectorType The selector type.
     * @param timeout The selector timeout in seconds.
     * @return An Optional of {@link WebElement}, to make sure return object is never null.
     */
    default Optional<WebElement> tryToFind(String selector, Lookup selectorType, int timeout) {
        // The int timeout is read as whole seconds.
        return tryToFind(getDriver(), selector, selectorType, Duration.ofSeconds(timeout));
    }

    /**
     * Find a web element, returns an empty Optional if not found.
     * <p>This is the same as <code>tryToFind(selector, selectorType, 10).</code>
     * </p>
     * @param selector To point to the element to find.
     * @param selectorType The selector type.
     * @return An Optional of {@link WebElement}, to make sure return object is never null.
     */
    default Optional<WebElement> tryToFind(String selector, Lookup selectorType) {
        return tryToFind(getDriver(), selector, selectorType, Duration.ofSeconds(10));
    }

    /**
     * Find a web element, returns an empty Optional if not found.
     * <p>Only difference to
     * <code>{@link InteractiveRemoteDriverAgent#tryToFind(String, Lookup)}</code>
     * is that default selectorType = {@link Lookup#DEFAULT},
     * this is the same as <code>tryToFind(selector, DEFAULT).</code></p>
     * @param selector To point to the element to find.
     * @return An Optional of {@link WebElement}, to make sure return object is never null.
     */
    default Optional<WebElement> tryToFind(String selector) {
        return tryToFind(getDriver(), selector, Lookup.DEFAULT, Duration.ofSeconds(10));
    }

    /**
     * Checks whether provided element is present in the DOM and waits for 1sec.
     * @param selector To point to the element.
     * @param type The selector type as defined in {@link Lookup}.
     * @return Return true if element is present or false otherwise
     */
    default boolean isPresent(String selector, Lookup type) {
        boolean result = false;
        try {
            // This first check does not wait. A missing element gives false at once, and the 1
            // second wait runs only after a hit.
            getDriver().findElement(translateLookup(type).apply(selector));
            // If this wait throws one of the two caught exceptions, the result is also false.
            // Other exceptions from either call propagate.
            wait(selector, type, 1);
            result = true;
        } catch (NoSuchElementException | NoSuchWindowException ignored) {
            // expected behaviour, return false
        }
        return result;
    }

    /**
     * Implementation of
     * {@link InteractiveRemoteDriverAgent#isPresent(String, Lookup)}
     * with default selector type.
     */
    default boolean isPresent(String selector) {
        return isPresent(selector, Lookup.DEFAULT);
    }

    /**
     * Helper method that do the opposite of
     * {@link InteractiveRemoteDriverAgent#isPresent(String, Lookup)}.
     * @param selector And selectorType a reliable way to identify the web element.
     * @param type The selector type as defined in {@link Lookup}.
     * @return True in case element is not present or false otherwise.
     */
    default boolean notPresent(String selector, Lookup type) {
        // This is a single immediate check. It does not wait for the element to disappear.
        return !isPresent(selector, type);
    }

    /**
     * Helper method when element not exists anymore on the web page.
     * @param selector And selectorType a reliable way to identify the web element.
     * @param type The selector type as defined in {@link Lookup}.
     * @return True when element does not exist anymore or false otherwise.
     */
    default boolean gone(String selector, Lookup type) {
        // Identical to notPresent; there is no extra waiting for removal.
        return notPresent(selector, type);
    }

    /**
     * Uses Selenium {@link FluentWait} with 1 second polling every time.
     * @param timeout Maximum time in {@link Duration} until it throws
     *     {@link org.openqa.selenium.TimeoutException}.
     * @param until A function that will be called repeatedly until the given returned
     *     predicate is evaluated successfully.
     */
    @SuppressWarnings("unchecked")
    default void wait(Duration timeout, Predicate<? super InteractiveRemoteDriverAgent> until) {
        FluentWait<WebDriver> wait = new FluentWait<WebDriver>(getDriver())
                .withTimeout(timeout)
                .pollingEvery(Duration.ofSeconds(1))
                .ignoring(Exception.class);
        // The predicate receives this agent, not the WebDriver that FluentWait passes in.
        wait.until(webDriver -> until.test(this));
    }

    /**
     * Takes a screenshot default method, it takes a screenshot from the
     * webDriver driver.
     * @return As byte array
     */
    default byte[] takeScreenshot() {
        // The driver must implement TakesScreenshot, or the cast throws ClassCastException.
        return takeScreenshot((TakesScreenshot) getDriver());
    }

    /**
     * Takes a screenshot using the given screenshot source.
     * @param takesScreenshot Source of the screenshot.
     * @return As byte array
     */
    default byte[] takeScreenshot(TakesScreenshot takesScreenshot) {
        return takesScreenshot.getScreenshotAs(OutputType.BYTES);
    }

    /**
     * Takes a screenshot of an element; not supported by default.
     * @param selector To identify the element.
     * @param selectorType The selector type.
     * @return As byte array
     */
    default byte[] takeScreenshot(String selector, Lookup selectorType) {
        // Not supported by default; agents override this to capture a single element.
        throw new UnsupportedOperationException(
                "This agent does not support takeScreenshot(String selector, Lookup type) method");
    }

}
