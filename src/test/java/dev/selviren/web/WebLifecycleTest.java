/*
 * These tests cover the lifecycle of web applications: opening page objects by config key or
 * relative URL, and the keepSession and manualSession capabilities. They also cover one template
 * invocation per @Browser, bootstrapping through Marvin outside JUnit, and converting driver
 * options maps. Tests that inject Chrome rely on WebFixture's per-test check of which sessions
 * remain open. The Marvin tests quit their own drivers because no extension owns those sessions.
 */
package dev.selviren.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import dev.selviren.AutomaticWebDriver;
import dev.selviren.DriverOptionsConvertor;
import dev.selviren.actions.AssertUrl;
import dev.selviren.actions.GetElementContent;
import dev.selviren.actions.Wait;
import dev.selviren.core.webdriver.Capability;
import dev.selviren.core.webdriver.ValueType;
import dev.selviren.robot.Marvin;
import dev.selviren.web.WebFixture.Chrome;
import dev.selviren.web.actions.Navigate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.TestTemplate;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.HasCapabilities;
import org.openqa.selenium.MutableCapabilities;

@ExtendWith({WebFixture.class, WebApplicationExtension.class})
class WebLifecycleTest {

    // Class-level @Wait and @AssertUrl run on open: the title must appear, and the URL must
    // contain form.html.
    @Navigate("web.form") // a config key
    @Wait("title")
    @AssertUrl("form.html")
    interface Form {
        @GetElementContent("title")
        String title();
    }

    // An abstract class works as a page object as well as an interface; the abstract getter is
    // backed by the annotation.
    @Navigate("/frame.html") // a URL, relative to selenide.baseUrl
    @AssertUrl("web.frame")
    abstract static class Frame {
        @GetElementContent("inner")
        abstract String inner();
    }

    @Test
    void opensPages(Chrome app) {
        assertEquals("Form", app.open(Form.class).title());
        assertEquals("inside", app.open(Frame.class).inner());
    }

    // The method name starts with "keep", so WebFixture expects the session to be open afterwards
    // and quits it itself.
    @Test
    void keepSession(@Capability(key = "pn5:keepSession", value = "true", type = ValueType.BOOLEAN) Chrome app) {
        app.open(Form.class);
    }

    @Test
    void manualSession(@Capability(key = "pn5:manualSession", value = "true", type = ValueType.BOOLEAN) Chrome app) {
        // With manualSession, there is no session until startSession(), so opening a page fails.
        assertThrows(IllegalStateException.class, () -> app.open(Form.class));
        assertEquals("Form", app.startSession().open(Form.class).title());
        app.closeSession();
        // After closeSession() the agent is null, so WebFixture finds no driver to check.
        assertNull(app.getAgent());
    }

    // Each @Browser yields one invocation whose display name ends with its description, for
    // example "... eager". The assertion below matches that suffix against the pageLoadStrategy
    // the driver reports.
    @TestTemplate
    void eachBrowser(@Browser(description = "eager", capabilities = @Capability(key = "pageLoadStrategy", value = "eager"))
                     @Browser(description = "normal", capabilities = @Capability(key = "pageLoadStrategy", value = "normal"))
                     Chrome app, TestInfo info) {
        assertEquals("Form", app.open(Form.class).title());
        Object strategy = ((HasCapabilities) app.getAgent().getDriver()).getCapabilities().getCapability("pageLoadStrategy");
        assertTrue(info.getDisplayName().endsWith(" " + strategy), info.getDisplayName());
    }

    @Test // what Marvin.bootstrapWebApplication(Map) does
    void automaticDriver(@TempDir Path cache) throws Exception {
        Process process = new ProcessBuilder("chromedriver", "--version").start();
        // The second space-separated token of the version output is taken as the version.
        String version = new String(process.getInputStream().readAllBytes()).split(" ")[1];
        String arch = System.getProperty("os.arch").contains("aarch64") ? "linuxarm64" : "linux64";
        // The installed chromedriver is copied into the cache layout
        // chromedriver/<arch>/<version>. The test relies on the wdm properties below pointing the
        // automatic driver lookup at this copy.
        Path driver = Files.createDirectories(cache.resolve("chromedriver/" + arch + "/" + version)).resolve("chromedriver");
        Files.copy(Path.of("/usr/bin/chromedriver"), driver);
        System.setProperty("wdm.cachePath", cache.toString());
        System.setProperty("wdm.chromeDriverVersion", version);
        // The wdm properties and webdriver.chrome.driver are cleared in finally so that later
        // tests do not inherit them.
        try {
            Map<String, Object> caps = Map.of("browserName", "chrome",
                    "goog:chromeOptions", new ObjectMapper().readValue(WebFixture.CHROME, Map.class));
            WebApplication app = Marvin.bootstrapWebApplication(caps);
            try {
                assertEquals("Form", app.open(Form.class).title());
            } finally {
                app.getAgent().getDriver().quit();
            }
        } finally {
            System.clearProperty("wdm.cachePath");
            System.clearProperty("wdm.chromeDriverVersion");
            System.clearProperty("webdriver.chrome.driver"); // exported by WebDriverManager
        }
        // A browser with no automatic driver fails with IllegalStateException, and the cause names
        // why.
        IllegalStateException e = assertThrows(IllegalStateException.class, () ->
                Marvin.bootstrapWebApplication(Map.of("browserName", "opera")));
        assertInstanceOf(AutomaticWebDriver.AutomaticWebDriverUnavailableException.class, e.getCause());
    }

    @Test
    void marvinBootstrapsOutsideJUnit() {
        Chrome app = Marvin.bootstrapWebApplication(Chrome.class);
        // The map adds capabilities to those declared on Chrome, so only this instance loads pages
        // eagerly.
        Chrome eager = Marvin.bootstrapWebApplication(Chrome.class, Map.of("pageLoadStrategy", "eager"));
        try {
            assertEquals("Form", app.open(Form.class).title());
            assertEquals("eager", ((HasCapabilities) eager.getAgent().getDriver()).getCapabilities().getCapability("pageLoadStrategy"));
        } finally {
            app.getAgent().getDriver().quit();
            eager.getAgent().getDriver().quit();
        }
    }

    @Test
    void convertsDriverOptions() {
        Map<String, Object> chromium = Map.of("args", List.of("--headless=new"), "binary", "/usr/bin/chromium",
                "prefs", Map.of("download.prompt_for_download", false));
        // browserName "chromium" is rewritten to "chrome", while pageLoadStrategy passes through.
        Map<String, Object> converted = DriverOptionsConvertor.convertToChromeOptions(new MutableCapabilities(
                Map.of("goog:chromeOptions", chromium, "pageLoadStrategy", "eager", "browserName", "chromium"))).asMap();
        assertEquals("eager", converted.get("pageLoadStrategy"));
        assertEquals("chrome", converted.get("browserName"));
        Map<?, ?> chrome = (Map<?, ?>) converted.get("goog:chromeOptions");
        Map<String, Object> edgeConverted = DriverOptionsConvertor.convertToEdgeOptions(
                new MutableCapabilities(Map.of("ms:edgeOptions", chromium, "browserName", "edge"))).asMap();
        assertEquals("MicrosoftEdge", edgeConverted.get("browserName"));
        Map<?, ?> edge = (Map<?, ?>) edgeConverted.get("ms:edgeOptions");
        // Both the Chrome and Edge conversions must keep args, binary and prefs from the same
        // source map.
        for (Map<?, ?> options : List.of(chrome, edge)) {
            assertTrue(((List<?>) options.get("args")).contains("--headless=new"), options.toString());
            assertEquals("/usr/bin/chromium", options.get("binary"));
            assertEquals(chromium.get("prefs"), options.get("prefs"));
        }
        // The prefs mix a boolean, an integer and a string to show that each value type survives
        // the Firefox conversion.
        Map<String, Object> prefs = Map.of("a", true, "b", 1, "c", "x");
        Map<?, ?> firefox = (Map<?, ?>) DriverOptionsConvertor.convertToFirefoxOptions(new MutableCapabilities(
                Map.of("moz:firefoxOptions", Map.of("args", List.of("-headless"), "prefs", prefs)))).asMap().get("moz:firefoxOptions");
        assertEquals(List.of("-headless"), firefox.get("args"));
        assertEquals(prefs, firefox.get("prefs"));
    }
}
