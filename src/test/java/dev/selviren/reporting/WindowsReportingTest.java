/*
 * Runs a Windows application fixture against a WinAppDriver stub with the reporting extension and
 * checks what it leaves behind. A failing test must produce exactly one "_windows.png" screenshot
 * in its own report folder and attach it to the plug-ins, and a comment made from a page object's
 * reporter must reach them too. A PNG left in the reports root must be moved into the failing
 * test's folder and attached. The run and events helpers of ReportingTest are reused.
 */
package dev.selviren.reporting;

import static dev.selviren.reporting.ReportingTest.events;
import static dev.selviren.reporting.ReportingTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dev.selviren.actions.Wait;
import dev.selviren.core.Reportable;
import dev.selviren.core.webdriver.Capability;
import dev.selviren.reporting.junit.JUnitReportingExtension;
import dev.selviren.stubs.WinAppDriverStub;
import dev.selviren.win.WindowsApplication;
import dev.selviren.win.WindowsApplicationExtension;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

class WindowsReportingTest {

    /**
     * Started once for the class; the URL it publishes is used for every fixture run.
     */
    static WinAppDriverStub stub;

    /**
     * The application path is sent as the "app" capability when the session is created.
     */
    @Capability(key = "app", value = "C:\\Demo\\demo.exe")
    interface DemoApp extends WindowsApplication {
    }

    /**
     * Finding this page waits for the window with that name, with a timeout of 2.
     */
    @Wait(value = "//Window[@Name='Selviren Demo']", timeout = 2)
    interface Demo extends Reportable {
    }

    @ExtendWith({WindowsApplicationExtension.class, JUnitReportingExtension.class})
    static class Fixture {
        @Test
        void fails(DemoApp app) {
            // The application window is found first, so the failure happens with the application
            // open.
            app.find(Demo.class);
            fail("boom");
        }

        @Test
        void reportsFromThePage(DemoApp app) {
            // A page object's reporter can add comments and close steps; this comment is expected
            // as "comment from the page".
            app.find(Demo.class).reporter().addComment("from the page").completeStepPassed();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        stub = WinAppDriverStub.start(0);
        // The Windows extension reads webdriver.url, so fixtures connect to the stub; the property
        // is cleared after all tests.
        System.setProperty("webdriver.url", stub.url());
    }

    @AfterAll
    static void stop() {
        System.clearProperty("webdriver.url");
        stub.stop();
    }

    @BeforeEach
    void clear() {
        RecordingReporterService.EVENTS.clear();
    }

    @Test
    void failedWindowsTestLeavesItsScreenshot() throws Exception {
        // The report folder is named by the fixture's full class name, "#" and the method name; it
        // is deleted first so only files from this run are counted.
        File folder = new File("target/reports/" + Fixture.class.getName() + "#fails");
        FileUtils.deleteDirectory(folder);
        run(Fixture.class, true).assertStatistics(s -> s.succeeded(1).failed(1));
        List<String> screenshots = Stream.of(folder.listFiles()).map(File::getName).filter(n -> n.endsWith("_windows.png")).collect(Collectors.toList());
        assertEquals(1, screenshots.size(), String.valueOf(screenshots));
        // The attachment name is the file name without ".png", and its event must name it followed
        // by a space and must not report 0 bytes.
        String name = screenshots.get(0).replace(".png", "");
        assertTrue(events("Second").stream().anyMatch(e -> e.startsWith("attached " + name + " ") && !e.endsWith(" 0 bytes")), String.valueOf(events("Second")));
        assertTrue(events("Second").contains("comment from the page"));
    }

    @Test
    void screenshotLeftInTheReportsFolderIsMovedAndAttached() throws Exception {
        // A 3-byte PNG in the reports root should end up in the failing test's folder and be
        // attached as "Shot", application/octet-stream, png, 3 bytes.
        FileUtils.writeByteArrayToFile(new File("target/reports/Shot.png"), new byte[] {1, 2, 3});
        run(Fixture.class, true).assertStatistics(s -> s.succeeded(1).failed(1));
        assertTrue(new File("target/reports/" + Fixture.class.getName() + "#fails/Shot.png").isFile());
        assertTrue(events("Second").contains("attached Shot application/octet-stream png 3 bytes"), String.valueOf(events("Second")));
    }
}
