/*
 * Drives Windows applications through a remote automation server. The constructor opens the
 * session, retrying failed attempts. Element actions look elements up through the inherited find
 * and act on the returned WebElement. A few operations call extra endpoints directly, by name
 * through driver.execute: clipboard, element size, mouse move and mouse click. Those names live in
 * a static command map that is handed to the command executor. clickAt chains these calls in
 * order: element id, size, corner adjustment, move, delay, click. Six overridden methods only
 * throw UnsupportedOperationException.
 */
package dev.selviren.win.winappdriver;

import dev.selviren.AutomaticWebDriver;
import dev.selviren.PumpoException;
import dev.selviren.Utils;
import dev.selviren.core.Logger;
import dev.selviren.core.Lookup;
import dev.selviren.core.util.FeatureMapUtils;
import dev.selviren.core.util.TestUtils;
import dev.selviren.core.webdriver.AppiumAgent;
import dev.selviren.logging.TestSpecificLogger;
import dev.selviren.win.WindowsAgent;
import dev.selviren.win.actions.ClickAt;
import dev.selviren.win.coordinates.Coordinates;
import dev.selviren.win.winappdriver.patched.WinAppWindowsDriver;

import io.appium.java_client.windows.WindowsDriver;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.RemoteWebElement;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.http.HttpMethod;

public class WinAppDriverAgent extends AppiumAgent implements WindowsAgent
{
    private static final Logger LOG = TestSpecificLogger.getLogger(WinAppDriverAgent.class);

    /**
     * Message carried by the exceptions of the operations this agent does not support.
     */
    public static final String NOT_IMPLEMENTED_YET = "not implemented yet";

    /**
     * Session created once in the constructor and used by every command; the field is final, so it
     * is never replaced.
     */
    private final WindowsDriver driver;

    private static final String CLIPBOARD_COMMAND = "clipboard";
    private static final String SIZE_COMMAND = "selenium3Size";
    private static final String MOVE_TO_COMMAND = "selenium3MoveTo";
    private static final String CLICK_COMMAND = "selenium3Click";
    /**
     * Static and shared by all instances. It maps each custom command name to an HTTP method and a
     * URL template; the :sessionId and :elementId parts are filled from the session and from the
     * parameters passed to execute.
     */
    private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS = new HashMap<>();

    static {
        ADDITIONAL_COMMANDS.put(CLIPBOARD_COMMAND, new CommandInfo("/session/:sessionId/clipboard", HttpMethod.GET));
        ADDITIONAL_COMMANDS.put(SIZE_COMMAND, new CommandInfo("/session/:sessionId/element/:elementId/size", HttpMethod.GET));
        ADDITIONAL_COMMANDS.put(MOVE_TO_COMMAND, new CommandInfo("/session/:sessionId/moveto", HttpMethod.POST));
        ADDITIONAL_COMMANDS.put(CLICK_COMMAND, new CommandInfo("/session/:sessionId/click", HttpMethod.POST));
    }

    /**
     * The session is opened here, so a failure to connect surfaces as an exception from
     * construction.
     */
    public WinAppDriverAgent(Map<String, Object> capabilities, String farmUrl)
    {
        this.driver = initDriver(capabilities, farmUrl);
    }

    /**
     * Called from the constructor, so an override runs before any subclass field is initialised.
     */
    protected WindowsDriver initDriver(Map<String, Object> capabilities, String farmUrl)
    {
        // Extra attempts after the first, read from the capabilities with a default of 2; with 2,
        // up to three session attempts are made.
        int retries = FeatureMapUtils.getInt(capabilities, "pn5:retry-session", 2);

        if (AutomaticWebDriver.shouldUseAutomaticWebdriver(farmUrl)) {
            //AutomaticWebDriver is not supported for windows apps
            throw new AutomaticWebDriver.AutomaticWebDriverUnavailableException((String) capabilities.get("browserName"));
        }
        LOG.info("Will try to initialize WindowsDriver with {} retries", retries);

        // Every capability entry is copied unchanged into the object sent in the new-session
        // request.
        MutableCapabilities caps = new MutableCapabilities();
        for (Map.Entry<String, Object> entry : capabilities.entrySet()) {
            caps.setCapability(entry.getKey(), entry.getValue());
        }
        // Loops until a session is created; only SessionNotCreatedException is retried, so any
        // other failure leaves the loop at once.
        while (true) {
            try {
                // Each attempt builds a new executor carrying the map from getAdditionalCommands.
                WinAppDriverCommandExecutor executor = new WinAppDriverCommandExecutor(getAdditionalCommands(), URI.create(farmUrl).toURL());
                return new WinAppWindowsDriver(executor, caps);
            }
            catch (MalformedURLException e) {
                // A malformed farm URL cannot succeed on a later attempt, so it fails immediately
                // instead of using up retries.
                throw new IllegalStateException(e);
            }
            catch (SessionNotCreatedException e) {
                // Example with retries 2: the first failure leaves 1, the second leaves 0, and the
                // third throws with the last cause attached.
                if (retries <= 0) {
                    throw new IllegalStateException("Failed to initialize WindowsDriver", e);
                }
                retries--;
                LOG.warn("Failed to initialize WindowsDriver, attempts left: {}", retries);
                TestUtils.threadSleep(1000);
            }
        }
    }

    /**
     * Subclasses can return a different map to add or replace endpoints; it is read on every
     * session attempt in initDriver.
     */
    protected Map<String, CommandInfo> getAdditionalCommands()
    {
        return ADDITIONAL_COMMANDS;
    }

    @Override
    public WindowsDriver getDriver()
    {
        return driver;
    }

    @Override
    public String getClipboard()
    {
        // The reply value is read as a map; an error entry turns into PumpoException, otherwise
        // the clipboard entry is returned, or null if it is absent.
        Response response = driver.execute(CLIPBOARD_COMMAND);
        Map<String, String> responseMap = (Map<String, String>) response.getValue();
        if (responseMap.get("error") != null) {
            LOG.error("Clipboard request returned error: {}", response);
            throw new PumpoException(String.format("Error while getting clipboard received from remote driver: %s", response));
        }
        return responseMap.get("clipboard");
    }

    /**
     * Looks the element up with a fixed timeout of 10 rather than a caller value, then asks the
     * server for its width and height.
     */
    @Override
    public Dimension getSize(String selector, Lookup type)
    {
        String elementId = getElementId(selector, type, 10);
        return getSize(elementId);
    }

    @Override
    public File clickAndDownload(String selector, Lookup type, int timeout, int actionDelay)
    {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED_YET);
    }

    /**
     * Returns the element's remote id, which the custom size and moveto commands take instead of a
     * WebElement.
     */
    private String getElementId(String selector, Lookup type, int timeout)
    {
        return ((RemoteWebElement) find(selector, type, timeout)).getId();
    }

    /**
     * Example: an element 200 by 50 with coordinates (10, 5) and BOTTOMRIGHT gives dx 210 and dy
     * 55, while TOPLEFT keeps (10, 5). The offsets go with the element id to moveto, and after
     * actionDelay a click is made at the mouse position.
     */
    @Override
    public void clickAt(String selector, Lookup type, Coordinates coordinates, ClickAt.Corner relativeTo, int timeout, int actionDelay)
    {
        String elementId = getElementId(selector, type, timeout);
        Dimension size = getSize(elementId);
        // Widened to long because moveTo takes Long offsets, which are boxed into the request
        // parameters.
        long dx = coordinates.dx;
        long dy = coordinates.dy;
        // TOPLEFT has no case because the offsets are already measured from that corner.
        switch (relativeTo) {
            case BOTTOMRIGHT:
                dx += size.width;
                dy += size.height;
                break;
            case BOTTOMLEFT:
                dy += size.height;
                break;
            case TOPRIGHT:
                dx += size.width;
                break;
        }
        // Passed as y then x to match moveTo's parameter order.
        moveTo(elementId, dy, dx);
        TestUtils.threadSleep(actionDelay);
        click();
    }

    /**
     * Width and height in the reply are read as Long and narrowed to int for the Dimension; an
     * error entry raises PumpoException instead.
     */
    private Dimension getSize(String elementId)
    {
        Response response = driver.execute(SIZE_COMMAND, Map.of("elementId", elementId));
        Map<String, Long> responseMap = (Map<String, Long>) response.getValue();
        if (responseMap.get("error") != null) {
            LOG.error("Get element size request returned error: {}", response);
            throw new PumpoException(String.format("Error while getting size of element received from remote driver: %s", response));
        }
        return new Dimension(responseMap.get("width").intValue(), responseMap.get("height").intValue());
    }

    private void moveTo(String elementId, Long yOffset, Long xOffset)
    {
        // Moves the mouse relative to the element; an error entry in the reply aborts with
        // PumpoException before any click is sent.
        Response response = driver.execute(MOVE_TO_COMMAND, Map.of("element", elementId, "yoffset", yOffset, "xoffset", xOffset));
        Map<String, String> responseMap = (Map<String, String>) response.getValue();
        if (responseMap.get("error") != null) {
            LOG.error("MoveTo request returned error: {}", response);
            throw new PumpoException(String.format("Error while moving to coordinates received from remote driver: %s", response));
        }
    }

    private void click()
    {
        // Sends button 0 with no element, so the click lands wherever the preceding moveTo left
        // the mouse.
        Response response = driver.execute(CLICK_COMMAND, Map.of("button", 0));
        Map<String, String> responseMap = (Map<String, String>) response.getValue();
        if (responseMap.get("error") != null) {
            LOG.error("Click request returned error: {}", response);
            throw new PumpoException(String.format("Error while clicking on mouse location received from remote driver: %s", response));
        }
    }


    /**
     * Finds the element, waits actionDelay, then uses the standard element click.
     */
    @Override
    public void click(String selector, Lookup type, int timeout, boolean tryCoordinates, int actionDelay)
    {
        WebElement element = find(selector, type, timeout);
        TestUtils.threadSleep(actionDelay);
        element.click();
    }

    @Override
    public void doubleClick(String selector, Lookup type, int timeout, boolean tryCoordinates, int actionDelay)
    {
        // Emulated by two consecutive clicks
        click(selector, type, timeout, false, actionDelay);
        // Each click does its own find; only the first waits actionDelay, and the second follows
        // with zero delay.
        click(selector, type, timeout, false, 0);
    }

    /**
     * Same as the other click, but the search is scoped to the given context instead of the whole
     * driver.
     */
    @Override
    public void click(SearchContext context, String selector, Lookup type, int timeout, boolean tryCoordinates, int actionDelay)
    {
        WebElement element = find(context, selector, type, timeout);
        TestUtils.threadSleep(actionDelay);
        element.click();
    }

    @Override
    public void scrollIntoView(String selector, Lookup type, int timeout)
    {
        throw new UnsupportedOperationException("This agent does not support scrollIntoView() method");
    }

    /**
     * Finds the element, waits actionDelay, then types keysToSend into it.
     */
    @Override
    public void sendKeys(String selector, Lookup type, String keysToSend, int timeout, int actionDelay)
    {
        WebElement element = find(selector, type, timeout);
        TestUtils.threadSleep(actionDelay);
        element.sendKeys(keysToSend);
    }

    @Override
    public void setValue(String selector, Lookup type, String value, int timeout, boolean byTyping, int actionDelay)
    {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED_YET);
    }

    @Override
    public String getText(String selector, Lookup by, int timeout)
    {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED_YET);
    }

    @Override
    public String getAttribute(String selector, Lookup by, String attributeName, int timeout)
    {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED_YET);
    }

    @Override
    public Function<String, By> translateLookup(Lookup lookup)
    {
        // The lookup is first resolved against the session capabilities; only DEFAULT and XPATH
        // map to By.xpath, and any other value throws.
        lookup = Utils.getDefaultLookupValue(driver.getCapabilities(), lookup);
        switch (lookup) {
            case DEFAULT:
            case XPATH:
                return By::xpath;
            default:
                throw new UnsupportedOperationException(String.format("We do not support Lookup '%s' for windows applications", lookup.name()));
        }
    }

    @Override
    public String getUrl()
    {
        throw new UnsupportedOperationException(NOT_IMPLEMENTED_YET);
    }

}
