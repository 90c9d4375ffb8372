/*
 * Drives a browser session through Selenide for web page objects. initDriver builds the underlying
 * RemoteWebDriver, either through automatic setup or against a remote grid URL, and adds Chrome
 * logging preferences first. The element actions locate their target through getElement, which
 * turns a Lookup into a Selenium By via translateLookup and waits for visibility. Most actions
 * then pause for the caller's actionDelay before acting on the element.
 */
package dev.selviren.web;

import static com.codeborne.selenide.Condition.and;
import static com.codeborne.selenide.Condition.editable;
import static com.codeborne.selenide.Condition.enabled;
import static com.codeborne.selenide.Condition.visible;
import static org.openqa.selenium.Keys.CONTROL;
import static org.openqa.selenium.Keys.DELETE;
import static org.openqa.selenium.Keys.chord;

import com.codeborne.selenide.SelenideDriver;
import com.codeborne.selenide.SelenideElement;
import com.codeborne.selenide.ex.ElementNotFound;

import dev.selviren.AutomaticWebDriver;
import dev.selviren.PumpoException;
import dev.selviren.Utils;
import dev.selviren.config.Config;
import dev.selviren.core.Logger;
import dev.selviren.core.Lookup;
import dev.selviren.core.util.TestUtils;
import dev.selviren.logging.TestSpecificLogger;
import dev.selviren.selenide.AbstractSelenideAgent;

import java.net.URI;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;

import org.openqa.selenium.By;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.LocalFileDetector;
import org.openqa.selenium.remote.RemoteWebDriver;

public class RemoteWebAgent extends AbstractSelenideAgent implements WebAgent {

    private static final Logger LOG = TestSpecificLogger.getLogger(RemoteWebAgent.class);

    /**
     * Package-private constructor that wraps an existing Selenide driver instead of creating one.
     */
    RemoteWebAgent(SelenideDriver selenideDriver) {
        super(selenideDriver);
    }

    public RemoteWebAgent(Map<String, Object> capabilities, String farmUrl, Config config) {
        super(capabilities, farmUrl, config);
    }

    /**
     * Any failure in either branch, including checked ones from building the URL, is rethrown as
     * IllegalStateException with the cause kept.
     */
    @Override
    protected RemoteWebDriver initDriver(Map<String, Object> capabilities, String farmUrl, Config config) {
        MutableCapabilities mutableCapabilities = new MutableCapabilities(capabilities);
        addLoggingPreferences(mutableCapabilities);

        RemoteWebDriver driver;
        if (AutomaticWebDriver.shouldUseAutomaticWebdriver(farmUrl)) {

            try {
                driver = AutomaticWebDriver.automaticallySetupDriver(mutableCapabilities);
            } catch (Throwable e) {
                throw new IllegalStateException("Cannot create automatically managed WebDriver", e);
            }
        } else {

            try {
                LOG.info("Connecting to Remote Web Driver at URL '" + farmUrl + "'");
                driver = new RemoteWebDriver(URI.create(farmUrl).toURL(), mutableCapabilities, false);
                // Lets sendKeys with a local file path upload that file to the remote node, as for
                // file input fields.
                driver.setFileDetector(new LocalFileDetector());
            } catch (Throwable e) {
                throw new IllegalStateException("Cannot create Remote Web Driver at URL " + farmUrl, e);
            }
        }
        return driver;
    }

    /**
     * Applies only for an exact, case-sensitive "chrome" browserName and only when the caller set
     * no goog:loggingPrefs, so explicit settings are never overwritten; it enables performance and
     * browser logs at every level.
     */
    private void addLoggingPreferences(MutableCapabilities capabilities) {
        if (capabilities.getCapability("browserName") != null //
                && capabilities.getCapability("browserName").equals("chrome") //
                && capabilities.getCapability("goog:loggingPrefs") == null) {

            LoggingPreferences logPrefs = new LoggingPreferences();
            logPrefs.enable(LogType.PERFORMANCE, Level.ALL);
            logPrefs.enable(LogType.BROWSER, Level.ALL);
            capabilities.setCapability("goog:loggingPrefs", logPrefs);
        }
    }

    @Override
    public void maximizeWindow() {
        runWithSelenideLog("pn5 action", "maximizeWindow", driver -> driver.getWebDriver().manage().window().maximize());
    }

    @Override
    public void sendKeys(String selector, Lookup type, String keysToSend, int timeout, int actionDelay) {
        SelenideElement element = getElement(selector, type, timeout);
        TestUtils.threadSleep(actionDelay);

        // Compares with the currently focused element; when another element has focus, a click
        // moves focus here so the keys land in this element.
        if (!element.equals(selenideDriver.switchTo().activeElement())) {
            LOG.warn(
                    "The input is not in focus. When using @SendKeys annotation, make sure to focus on the input field first. The agent will first click on the element now.");
            element.click();
        }

        element.sendKeys(keysToSend);

    }

    @Override
    public void refreshPage() {
        getDriver().navigate().refresh();
    }

    @Override
    public String getUrl() {
        return getDriver().getCurrentUrl();
    }

    @Override
    public String getText(String selector, Lookup type, int timeout) {
        return getElement(selector, type, timeout).getText();
    }

    @Override
    public String getAttribute(String selector, Lookup type, String attributeName, int timeout) {
        // A missing attribute yields an empty string rather than null.
        return Optional.ofNullable(getElement(selector, type, timeout).getAttribute(attributeName)).orElse("");
    }

    @Override
    public void setValue(String selector, Lookup type, String value, int timeout, boolean byTyping, int actionDelay) {
        SelenideElement element = getElement(selector, type, timeout);
        // Scrolls first so the element is in the viewport before the delay and the input.
        element.scrollIntoView(true);
        TestUtils.threadSleep(actionDelay);
        if (!byTyping) {
            // Direct path: waits a fixed 8 seconds, independent of timeout, for the element to be
            // visible, enabled and editable, then sets the value in one step.
            element.shouldBe(and("ready for input", visible, enabled, editable), Duration.ofSeconds(8)).setValue(value);
        } else {
            // Typing path: clears in three successive ways with 200 ms pauses between them, so
            // text left by one attempt is removed by the next, then sends the value as keystrokes.
            try {
                element.clear(); // works most times
                TimeUnit.MILLISECONDS.sleep(200);
                element.sendKeys(chord(CONTROL, "a")); // makes a "select all"
                element.sendKeys(DELETE); // deletes selected content
                TimeUnit.MILLISECONDS.sleep(200);
                element.setValue(""); // clears manually if previous clears did not work
                TimeUnit.MILLISECONDS.sleep(200);
            } catch (InterruptedException ex) {
                throw new PumpoException("Error trying to set value on element:", ex);
            }
            element.sendKeys(value);
        }
    }

    @Override
    public void selectOption(String selector, Lookup type, int timeout, int actionDelay, int... indexes) {
        SelenideElement element = getElement(selector, type, timeout);
        TestUtils.threadSleep(actionDelay);
        // Selenide's selectOption takes a first index plus varargs, so the array is split into
        // head and tail, and a single index passes an empty tail. For {2, 5, 7} it calls
        // selectOption(2, {5, 7}). An empty array throws on indexes[0].
        if (indexes.length == 1) {
            element.selectOption(indexes[0], new int[0]);
        } else {
            element.selectOption(indexes[0], Arrays.copyOfRange(indexes, 1, indexes.length));
        }
    }

    @Override
    public void selectOption(String selector, Lookup type, int timeout, int actionDelay, String... texts) {
        SelenideElement element = getElement(selector, type, timeout);
        TestUtils.threadSleep(actionDelay);
        // Same head and tail split, for visible option texts.
        if (texts.length == 1) {
            element.selectOption(texts[0], new String[0]);
        } else {
            element.selectOption(texts[0], Arrays.copyOfRange(texts, 1, texts.length));
        }
    }

    @Override
    public void selectOptionByValue(String selector, Lookup type, int timeout, int actionDelay,
            String... values) {
        SelenideElement element = getElement(selector, type, timeout);
        TestUtils.threadSleep(actionDelay);
        // Same split, for option value attributes.
        if (values.length == 1) {
            element.selectOptionByValue(values[0], new String[0]);
        } else {
            element.selectOptionByValue(values[0], Arrays.copyOfRange(values, 1, values.length));
        }
    }

    @Override
    public void open(String relativeOrAbsoluteUrl) {
        selenideDriver.open(relativeOrAbsoluteUrl);
    }

    @Override
    public void switchToIframe(String selector, Lookup type, int timeout) {
        // The frame element must become visible within timeout; later lookups then run inside that
        // frame until switchToDefaultContent.
        SelenideElement element = getElement(selector, type, timeout);
        selenideDriver.switchTo().frame(element);
    }

    @Override
    public void switchToDefaultContent() {
        selenideDriver.switchTo().defaultContent();
    }

    @Override
    public WebDriver getDriver() {
        return selenideDriver.getWebDriver();
    }

    @Override
    public SelenideElement getElement(String selector, Lookup type, int timeout) {
        try {

            // Builds the locator from the lookup, then waits up to timeout seconds for visibility.
            // Selenide's ElementNotFound is rethrown as Selenium's NoSuchElementException with the
            // same message, so callers see a Selenium exception.
            return selenideDriver.$(translateLookup(type).apply(selector)).shouldBe(visible, Duration.ofSeconds(timeout));
        } catch (ElementNotFound e) {
            throw new NoSuchElementException(e.getMessage(), e);
        }
    }

    public String getReportsFolder() {
        return selenideDriver.config().reportsFolder();
    }

    /**
     * True only when both screenshots and page-source saving are enabled in the Selenide config.
     */
    public boolean isReportsFolderEnabled() {
        return selenideDriver.config().screenshots() && selenideDriver.config().savePageSource();
    }

    @Override
    public Function<String, By> translateLookup(Lookup lookup) {
        // The lookup passes through Utils.getDefaultLookupValue with the session's capabilities
        // before the switch; the cast requires the Selenide driver to hold a RemoteWebDriver.
        lookup = Utils.getDefaultLookupValue(((RemoteWebDriver) selenideDriver.getWebDriver()).getCapabilities(), lookup);

        switch (lookup) {
            case NAME:
                return By::name;
            case XPATH:
                return By::xpath;
            case CLASS_NAME:
                return By::className;
            // ID and DEFAULT both map to By.id; any other Lookup constant throws
            // UnsupportedOperationException.
            case ID:
            case DEFAULT:
                return By::id;
            default:
                throw new UnsupportedOperationException(String.format("We do not support Lookup '%s' for web applications", lookup.name()));
        }
    }

}
