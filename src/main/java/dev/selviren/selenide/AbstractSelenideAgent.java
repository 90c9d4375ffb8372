/*
 * Base agent that puts a SelenideDriver around a remote driver the subclass creates, and runs
 * element actions through Selenide logging and waiting conditions. A stack records the driver
 * registered in WebDriverRunner each time an action makes this agent's driver the global one, so
 * that driver can be restored afterwards. Enter and exit calls must therefore come in pairs.
 * Click, double-click and download retry on invalid-state errors every half second until a
 * deadline taken from the timeout. The click variants can fall back to a coordinate-based action.
 */
package dev.selviren.selenide;

import com.codeborne.selenide.Condition;
import com.codeborne.selenide.SelenideConfig;
import com.codeborne.selenide.SelenideDriver;
import com.codeborne.selenide.SelenideElement;
import com.codeborne.selenide.WebDriverRunner;
import com.codeborne.selenide.ex.InvalidStateException;
import com.codeborne.selenide.logevents.SelenideLogger;

import dev.selviren.PumpoException;
import dev.selviren.config.Config;
import dev.selviren.core.Logger;
import dev.selviren.core.Lookup;
import dev.selviren.core.util.TestUtils;
import dev.selviren.core.webdriver.AppiumAgent;
import dev.selviren.logging.TestSpecificLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.Deque;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.InvalidElementStateException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.RemoteWebDriver;

public abstract class AbstractSelenideAgent extends AppiumAgent implements SelenideAgent {
    private static final Logger LOG = TestSpecificLogger.getLogger(AbstractSelenideAgent.class);

    /**
     * Used when the capability map has no reports-folder entry.
     */
    private static final String DEFAULT_REPORTS_FOLDER = "target/reports";

    protected final SelenideDriver selenideDriver;

    /**
     * Used as a stack through push and pop: one entry per enterSelenideContext call. An entry
     * holds the driver that was global before that call, or is empty if none had started.
     */
    protected final Deque<Optional<WebDriver>> contexts = new ConcurrentLinkedDeque<>();

    /**
     * Wraps a ready driver, so no reports or screenshot settings from capabilities are applied.
     */
    protected AbstractSelenideAgent(SelenideDriver selenideDriver) {
        this.selenideDriver = selenideDriver;

    }

    protected AbstractSelenideAgent(Map<String, Object> capabilities, String farmUrl, Config config) {
        // initDriver is called inside this constructor, before subclass field initialisers run, so
        // it may rely only on its arguments.
        SelenideConfig selenideConfig = getSelenideConfig(capabilities);
        selenideDriver = new SelenideDriver(selenideConfig, initDriver(capabilities, farmUrl, config), null);
    }

    protected abstract RemoteWebDriver initDriver(Map<String, Object> capabilities, String farmUrl, Config config);

    abstract public SelenideElement getElement(final String selector, final Lookup type, final int timeout);

    @Override
    public void wait(final String selector, final Lookup type, final int timeout) {
        // The log shows the translated selector, while the lookup itself goes through the
        // inherited find with the same timeout.
        runWithSelenideLog("pn5 selector: " + translateLookup(type).apply(selector),
                String.format("wait [%d s.]", timeout),
                sd -> super.find(selector, type, timeout)
        );
    }

    @Override
    public Dimension getSize(final String selector, final Lookup type) {
        // The lookup uses a fixed 10-second timeout, matching the logged subject.
        return getWithSelenideLog("pn5 selector: " + translateLookup(type).apply(selector),
                String.format("getSize [%d s.]", 10),
                sd -> super.find(selector, type, 10).getSize()
        );
    }

    /**
     * Tries to find a {@link WebElement} matching provided selector and type, waiting up to the given timeout,
     * and logs the lookup to Selenide.
     *
     * @param searchContext The search context
     * @param selector      A selector phrase for the element
     * @param lookup        A type of selector
     * @param timeout       The timeout duration
     */
    @Override
    public Optional<WebElement> tryToFind(SearchContext searchContext, final String selector, final Lookup lookup, final Duration timeout) {
        // The logged timeout is cut to whole seconds, so 1500 ms shows as 1 s.
        return getWithSelenideLog("pn5 selector: " + translateLookup(lookup).apply(selector),
                String.format("tryToFind [%d s.]", timeout.toSeconds()),
                sd -> super.tryToFind(searchContext, selector, lookup, timeout)
        );
    }

    protected void runWithSelenideLog(final String source, final String subject, final Consumer<SelenideDriver> action) {
        // Unlike getWithSelenideLog, this does not switch the WebDriverRunner context around the
        // action.
        SelenideLogger.run(source, subject, () -> action.accept(selenideDriver));
    }

    protected <T> T getWithSelenideLog(final String source, final String subject, final Function<SelenideDriver, T> action) {
        // Routes through usingSelenideDoAndReturn, so static Selenide calls inside the action use
        // this agent's driver.
        return SelenideLogger.get(source, subject, () -> usingSelenideDoAndReturn(action));
    }

    @Override
    public <T> T usingSelenideDoAndReturn(Function<SelenideDriver, T> action) {
        enterSelenideContext();
        // finally pops the entry even when the action throws, which keeps pushes and pops
        // balanced.
        try {
            return action.apply(getSelenideDriver());
        } finally {
            exitSelenideContext();
        }
    }

    @Override
    public void usingSelenideDo(Consumer<SelenideDriver> action) {
        usingSelenideDoAndReturn(sd -> {
            action.accept(sd);
            // Returns null only to fit the Function signature.
            return null;
        });
    }

    @Override
    public void enterSelenideContext() {
        // Records what to restore: the current global driver, or empty if none has started yet.
        if (WebDriverRunner.hasWebDriverStarted()) {
            contexts.push(Optional.of(WebDriverRunner.getWebDriver()));
        } else {
            contexts.push(Optional.empty());
        }
        // Then installs this agent's driver as the global one.
        WebDriverRunner.setWebDriver(getSelenideDriver().getWebDriver());
    }

    @Override
    public void exitSelenideContext() {
        if (!contexts.isEmpty()) {
            Optional<WebDriver> maybeWebDriver = contexts.pop();
            // An empty entry means no driver was registered before entry, so this agent's driver
            // is left in place.
            if (maybeWebDriver.isPresent()) {
                WebDriverRunner.setWebDriver(maybeWebDriver.get());
            }
        } else {
            // An unbalanced exit is only logged, not thrown.
            LOG.warn("Calling exitSelenideContext(), but context stack is empty." +
                    " Please make sure you use try {...} finally {...} with selenide context");
        }
    }

    @Override
    public SelenideDriver getSelenideDriver() {
        return selenideDriver;
    }

    @Override
    public void scrollIntoView(final String selector, final Lookup type, final int timeout) {
        SelenideElement element = getElement(selector, type, timeout);
        // Passing true aligns the element's top with the top of the visible area.
        element.scrollIntoView(true);
    }

    @Override
    public void doubleClick(final String selector, final Lookup type, final int timeout, final boolean tryCoordinatesOnFail, final int delay) {
        var startTime = System.currentTimeMillis();
        // The deadline is fixed before the lookup and the delay, so both count against it.
        // Example: timeout 5 starting at 1000 ms gives endTime 6000 ms.
        var endTime = startTime + timeout * 1000L;

        SelenideElement element = getElement(selector, type, timeout);

        TestUtils.threadSleep(delay);

        tryDoubleClickUntilTimeout(element, endTime, tryCoordinatesOnFail);
    }

    private void tryDoubleClickUntilTimeout(SelenideElement element, long endTime, boolean tryCoordinatesOnFail) {
        while (true) {
            try {
                // Each attempt waits up to 8 seconds for the element to be interactable. Only the
                // two invalid-state exceptions lead to a retry, and any other error propagates.
                element.shouldBe(Condition.interactable, Duration.ofSeconds(8)).doubleClick();
                break;
            } catch (InvalidElementStateException | InvalidStateException e) {
                // Once past the deadline, it either falls back to an action sequence or rethrows
                // the last error.
                if (endTime <= System.currentTimeMillis()) {
                    if (tryCoordinatesOnFail) {
                        Actions actions = new Actions(selenideDriver.getWebDriver());
                        // Offsets are half the element's width and height, computed with integer
                        // division, e.g. (100, 20) for a 200 by 40 rect.
                        actions.moveToElement(element, element.getRect().width / 2, element.getRect().height / 2).doubleClick().perform();
                        break;
                    } else {
                        throw e;
                    }
                } else {
                    try {
                        // Pauses half a second between attempts.
                        TimeUnit.MILLISECONDS.sleep(500L);
                    } catch (InterruptedException e1) {
                        // An interrupt during the pause ends the retries with a PumpoException.
                        throw new PumpoException("Error trying to double click on element:", e1);
                    }
                }
            }
        }
    }

    @Override
    public void click(final String selector, final Lookup type, final int timeout, final boolean tryCoordinatesOnFail, final int delay) {
        var startTime = System.currentTimeMillis();
        var endTime = startTime + timeout * 1000L;
        SelenideElement element = getElement(selector, type, timeout);

        TestUtils.threadSleep(delay);

        tryClickUntilTimeout(element, endTime, tryCoordinatesOnFail);
    }


    private void tryClickUntilTimeout(SelenideElement element, long endTime, boolean tryCoordinatesOnFail) {
        while (true) {
            try {
                // Same retry loop as the double-click variant, but with a single click.
                element.shouldBe(Condition.interactable, Duration.ofSeconds(8)).click();
                break;
            } catch (InvalidElementStateException | InvalidStateException e) {
                if (endTime <= System.currentTimeMillis()) {
                    if (tryCoordinatesOnFail) {
                        Actions actions = new Actions(selenideDriver.getWebDriver());
                        actions.moveToElement(element, element.getRect().width / 2, element.getRect().height / 2).click().perform();
                        break;
                    } else {
                        throw e;
                    }
                } else {
                    try {
                        TimeUnit.MILLISECONDS.sleep(500L);
                    } catch (InterruptedException e1) {
                        throw new PumpoException("Error trying to click on element:", e1);
                    }
                }
            }
        }
    }

    @Override
    public File clickAndDownload(final String selector, final Lookup type, final int timeout, final int delay) {
        var startTime = System.currentTimeMillis();
        var endTime = startTime + timeout * 1000L;

        SelenideElement element = getElement(selector, type, timeout);

        TestUtils.threadSleep(delay);

        return tryClickAndDownloadUntilTimeout(element, endTime);
    }

    private File tryClickAndDownloadUntilTimeout(SelenideElement element, long endTime) {
        while (true) {
            try {
                // download clicks the element and returns the file. A missing file fails at once
                // with no retry.
                return element.shouldBe(Condition.interactable, Duration.ofSeconds(8)).download();
            } catch (FileNotFoundException e) {
                throw new PumpoException("No file was found to be downloaded while clicking on element", e);
            } catch (InvalidElementStateException | InvalidStateException e) {
                // Invalid-state errors retry until endTime and are then rethrown; there is no
                // coordinate fallback here.
                if (endTime <= System.currentTimeMillis()) {
                    throw e;
                } else {
                    try {
                        TimeUnit.MILLISECONDS.sleep(500L);
                    } catch (InterruptedException e1) {
                        throw new PumpoException("Error trying to click on element:", e1);
                    }
                }
            }
        }
    }

    @Override
    public void sendKeys(final String selector, final Lookup type, final String keysToSend, final int timeout, final int delay) {
        // Here the delay comes before the lookup, whereas click and doubleClick sleep after
        // finding the element.
        TestUtils.threadSleep(delay);
        getElement(selector, type, timeout).sendKeys(keysToSend);
    }

    @Override
    public void sendKeys(final String selector, final Lookup type, final String keysToSend, final int timeout) {
        // Applies a default delay of 100.
        sendKeys(selector, type, keysToSend, timeout, 100);
    }

    private SelenideConfig getSelenideConfig(Map<String, Object> capabilities) {
        var selenideConfig = new SelenideConfig();

        // Reports stay on when the capability is absent or exactly Boolean TRUE. Any other value,
        // including the string "true", turns them off.
        if (Boolean.TRUE.equals(capabilities.getOrDefault("pn5:selenide:reportsFolderEnabled", true))) {
            // A non-String folder value makes this cast throw ClassCastException.
            String reportsFolder = (String) capabilities.getOrDefault("pn5:selenide:reportsFolder", DEFAULT_REPORTS_FOLDER);
            selenideConfig.reportsFolder(reportsFolder);
        } else {
            // With reports off, screenshots and page-source saving are switched off too.
            selenideConfig.screenshots(false);
            selenideConfig.savePageSource(false);
        }

        return selenideConfig;

    }

}
