/*
 * The nested Fixture runs through the JUnit Platform test kit, and the test checks what reporting
 * leaves behind when a web test fails. Reporting and browser-log capture are switched on by system
 * properties only while the nested run executes. The outer test then checks that the report folder
 * holds a screenshot, the page source and the browser logs. It also checks that the recording
 * reporter logged the screenshot attachment with its exact size.
 */
package dev.selviren.web;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import dev.selviren.actions.Wait;
import dev.selviren.reporting.RecordingReporterService;
import dev.selviren.reporting.junit.JUnitReportingExtension;
import dev.selviren.web.WebFixture.Chrome;
import dev.selviren.web.actions.Navigate;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.platform.testkit.engine.EngineTestKit;

class WebReportingTest {

    /**
     * Waiting for title makes sure the page has loaded before the test fails, so the screenshot
     * and page source show the form.
     */
    @Navigate("web.form")
    @Wait("title")
    interface Form {
    }

    /** Run by the test below only: WebApplicationExtension before JUnitReportingExtension keeps the browser open for it. */
    @ExtendWith({WebFixture.class, WebApplicationExtension.class, JUnitReportingExtension.class})
    static class Fixture {
        @Test
        void fails(Chrome app) {
            app.open(Form.class);
            fail("boom");
        }
    }

    @Test
    void failedWebTestLeavesScreenshotPageSourceAndBrowserLogs() throws Exception {
        // The report folder is named after the class and method, joined by "#".
        File folder = new File("target/reports/" + Fixture.class.getName() + "#fails");
        // Files from an earlier run are removed so that the checks below see only this run's
        // output.
        FileUtils.deleteDirectory(folder);
        RecordingReporterService.EVENTS.clear();
        System.setProperty("pn5.reporting.enabled", "true");
        System.setProperty("pn5.webdriver.browser.logs", "true");
        try {
            // Exactly one test, Fixture.fails, must fail.
            EngineTestKit.engine("junit-jupiter").selectors(selectClass(Fixture.class)).execute()
                    .testEvents().assertStatistics(s -> s.failed(1));
        } finally {
            System.clearProperty("pn5.reporting.enabled");
            System.clearProperty("pn5.webdriver.browser.logs");
        }
        List<String> files = Stream.of(folder.listFiles()).map(File::getName).collect(Collectors.toList());
        for (String suffix : List.of("_web.png", "_defaultContext_pageSource.html", "_console.log", "_network.log")) {
            assertTrue(files.stream().anyMatch(f -> f.endsWith(suffix)), suffix + " in " + files);
        }
        // The screenshot name is used without ".png". For a file x_web.png of N bytes, the
        // expected event is "Second: attached x_web application/octet-stream png N bytes".
        String screenshot = files.stream().filter(f -> f.endsWith("_web.png")).findFirst().orElseThrow().replace(".png", "");
        assertTrue(RecordingReporterService.EVENTS.contains("Second: attached " + screenshot + " application/octet-stream png "
                + new File(folder, screenshot + ".png").length() + " bytes"), String.valueOf(RecordingReporterService.EVENTS));
    }
}
