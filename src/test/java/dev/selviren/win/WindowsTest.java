/*
 * These tests run Windows application support against a WinAppDriverStub that is started once for
 * the class. webdriver.url points at the stub and is cleared when the class ends. The Demo page
 * object uses XPath selectors to cover typing, clicks, corner-relative clicks, clipboard stores,
 * the agent, bootstrapping through Marvin, unsupported actions and a missing driver URL. The
 * AfterAll hook checks that the session injected into the first test was closed by the extension.
 */
package dev.selviren.win;

import static dev.selviren.win.actions.ClickAt.Corner.BOTTOMLEFT;
import static dev.selviren.win.actions.ClickAt.Corner.BOTTOMRIGHT;
import static dev.selviren.win.actions.ClickAt.Corner.TOPRIGHT;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selviren.AutomaticWebDriver.AutomaticWebDriverUnavailableException;
import dev.selviren.PumpoException;
import dev.selviren.actions.AssertElementAbsent;
import dev.selviren.actions.AssertElementPresent;
import dev.selviren.actions.Click;
import dev.selviren.actions.ClickImage;
import dev.selviren.actions.DoubleClick;
import dev.selviren.actions.MaximizeWindow;
import dev.selviren.actions.SendKeys;
import dev.selviren.actions.Wait;
import dev.selviren.core.Lookup;
import dev.selviren.core.webdriver.Capability;
import dev.selviren.robot.Marvin;
import dev.selviren.stubs.WinAppDriverStub;
import dev.selviren.win.actions.ClickAt;
import dev.selviren.win.actions.ClickAts;
import dev.selviren.win.actions.StoreClipboardContent;
import dev.selviren.win.coordinates.Coordinates;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.remote.RemoteWebDriver;

@ExtendWith(WindowsApplicationExtension.class)
class WindowsTest {

    static final String BOARD = "//Pane[@Name='Board']";
    static WinAppDriverStub stub;
    /**
     * This is captured in the first test so that stop() can check the extension ended that
     * session.
     */
    static RemoteWebDriver injected;

    /**
     * The stub reports this capability back under "appium:app", as the first test checks.
     */
    @Capability(key = "app", value = "C:\\Demo\\demo.exe")
    interface DemoApp extends WindowsApplication {
    }

    /**
     * The window is checked on each find; the timeout is 2, while OtherWindow's 0 makes it fail at
     * once.
     */
    @Wait(value = "//Window[@Name='Selviren Demo']", timeout = 2)
    interface Demo {
        @SendKeys("//Edit[@Name='Input']")
        Demo type(String text);

        @Click("//Button[@Name='Show']")
        Demo show();

        @DoubleClick("//ListItem[@Name='Item']")
        Demo open();

        /**
         * Offsets are measured from the given corner, which defaults to the top left. They point
         * inward: the right corners use dx = -5 and the bottom ones dy = -5.
         */
        @ClickAt(value = BOARD, dx = 5, dy = 5)
        Demo topLeft();

        @ClickAt(value = BOARD, dx = -5, dy = 5, relativeTo = TOPRIGHT)
        Demo topRight();

        @ClickAt(value = BOARD, dx = 5, dy = -5, relativeTo = BOTTOMLEFT)
        Demo bottomLeft();

        /**
         * Both clicks run in order; the stub's status afterwards is "BottomRight clicked", from
         * the second click.
         */
        @ClickAts({@ClickAt(value = BOARD, dx = 5, dy = 5), @ClickAt(value = BOARD, dx = -5, dy = -5, relativeTo = BOTTOMRIGHT)})
        Demo bottomRight();

        @AssertElementPresent("//Text[@Name='Status'][@text='{}']")
        Demo status(String text);

        @AssertElementPresent("//Text[@Name='Message']")
        Demo messageShown();

        @AssertElementAbsent("//Text[@Name='Message']")
        Demo messageHidden();

        /**
         * The clipboard text is stored under the key passed as the argument: in the local store
         * here and, with globalStore, in the global one.
         */
        @Click(value = "//Button[@Name='Copy']")
        @StoreClipboardContent
        Demo copy(String key);

        @Click(value = "//Button[@Name='Copy']")
        @StoreClipboardContent(globalStore = true)
        Demo copyGlobal(String key);

        /**
         * A one-second timeout keeps the expected failure fast.
         */
        @Click(value = "//Button[@Name='Missing']", timeout = 1)
        Demo clickMissing();

        @MaximizeWindow
        Demo maximize();

        @ClickImage(value = "ok.png", selector = BOARD)
        Demo clickImage();
    }

    @Wait(value = "//Window[@Name='Other']", timeout = 0)
    interface OtherWindow {
    }

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the stub take a free port, which url() reports.
        stub = WinAppDriverStub.start(0);
        System.setProperty("webdriver.url", stub.url());
    }

    @AfterAll
    static void stop() {
        // injected is null if the first test did not run.
        assertTrue(injected == null || injected.getSessionId() == null, "the extension closes the session after the test");
        System.clearProperty("webdriver.url");
        stub.stop();
    }

    @Test
    void extensionInjectsApplicationAndFindsWindow(DemoApp app) {
        injected = (RemoteWebDriver) app.getAgent().getDriver();
        assertNotNull(injected.getSessionId());
        assertEquals("C:\\Demo\\demo.exe", injected.getCapabilities().getCapability("appium:app"));
        app.find(Demo.class).status("Ready");
        assertThrows(NoSuchElementException.class, () -> app.find(OtherWindow.class));
    }

    @Test
    void pageObjectActions(DemoApp app) {
        Demo demo = app.find(Demo.class).messageHidden().show().messageShown()
                .open().status("Item opened")
                .topLeft().status("TopLeft clicked").topRight().status("TopRight clicked")
                .bottomLeft().status("BottomLeft clicked").bottomRight().status("BottomRight clicked");
        // A failed assertion is wrapped in PumpoException with an AssertionError cause, and a
        // missing element with a NoSuchElementException cause.
        PumpoException absent = assertThrows(PumpoException.class, () -> demo.status("Gone"));
        assertInstanceOf(AssertionError.class, absent.getCause());
        PumpoException missing = assertThrows(PumpoException.class, demo::clickMissing);
        assertInstanceOf(NoSuchElementException.class, missing.getCause());
    }

    @Test
    void storeClipboardContent(DemoApp app) {
        // Typing appends, so "local" holds "Hello" and the later copy stores "Hello world"
        // globally.
        app.find(Demo.class).type("Hello").copy("local").type(" world").copyGlobal("global");
        assertEquals("Hello", app.getLocalStore().get("local"));
        assertEquals("Hello world", app.getGlobalStore().get("global"));
    }

    @Test
    void taskAgentAndClose(DemoApp app) {
        // then() hands the found page object to the lambda and returns what the lambda returns.
        String typed = app.then(app.find(Demo.class), demo -> {
            demo.type("abc").copy("k");
            return app.getAgent().getClipboard();
        });
        assertEquals("abc", typed);
        WindowsAgent agent = app.getAgent();
        // The stub's board measures 200 by 80. The click at (150, 60) leads the stub to report
        // "BottomRight clicked", as the next line checks.
        assertEquals(new Dimension(200, 80), agent.getSize(BOARD, Lookup.XPATH));
        agent.clickAt(BOARD, Lookup.XPATH, Coordinates.of(150, 60), 1);
        app.find(Demo.class).status("BottomRight clicked");
        byte[] png = agent.takeScreenshot();
        // The first four bytes must be the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        // close() ends the session, which leaves the driver without a session id.
        app.close();
        assertNull(((RemoteWebDriver) agent.getDriver()).getSessionId());
    }

    @Test
    void marvinBootstrapsOutsideJUnit() {
        DemoApp app = Marvin.bootstrapWindowsApplication(DemoApp.class);
        app.find(Demo.class).type("Marvin").copy("k");
        assertEquals("Marvin", app.getAgent().getClipboard());
        // Marvin's application has no extension to close it, so the test closes it itself.
        app.close();
    }

    @Test
    void unsupportedActionsFail(DemoApp app) {
        Demo demo = app.find(Demo.class);
        assertEquals("@MaximizeWindow is not ready yet on windows",
                assertThrows(UnsupportedOperationException.class, demo::maximize).getMessage());
        assertThrows(IllegalStateException.class, demo::clickImage);
    }

    @Test
    void withoutDriverUrlFails() {
        // The URL is restored in finally so that later tests still reach the stub.
        System.clearProperty("webdriver.url");
        try {
            assertEquals("Cannot find the WebDriver url. Please configure url to a Test Farm in the config under key 'webdriver.url'.",
                    assertThrows(AutomaticWebDriverUnavailableException.class, () -> Marvin.bootstrapWindowsApplication(DemoApp.class)).getMessage());
        } finally {
            System.setProperty("webdriver.url", stub.url());
        }
    }
}
