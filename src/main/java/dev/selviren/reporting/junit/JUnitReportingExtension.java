/*
 * Runs as a JUnit 5 extension that builds a reporter for each test class and each test method,
 * stores it in the extension context and moves it through suite and test-case start and
 * completion. When a test fails, handleTestExecutionException first takes screenshots and page
 * sources while the failure is still on screen and keeps the file list in the GLOBAL store.
 * afterEach then reuses that list, or captures it again if it is absent, stops mobile video, saves
 * the default-context page source and Chrome logs, quits mobile drivers, and passes the cause and
 * the files to the reporter. Every artifact step reads the list of test proxies stored under
 * "dev.selviren.testProxiesKeyForLocalStore" and does nothing when that list is absent.
 */
package dev.selviren.reporting.junit;

import dev.selviren.config.Config;
import dev.selviren.config.ConfigHelper;
import dev.selviren.core.LogLevel;
import dev.selviren.core.Logger;
import dev.selviren.core.PumpoEvents;
import dev.selviren.core.util.ExtensionUtils;
import dev.selviren.integrations.RecordVideoClient;
import dev.selviren.mobile.MobileApplication;
import dev.selviren.mobile.RemoteMobileAgent;
import dev.selviren.reporting.AggregatingReporter;
import dev.selviren.reporting.Reporter;
import dev.selviren.reporting.TestCaseFailureException;
import dev.selviren.web.RemoteWebAgent;
import dev.selviren.web.WebApplication;
import dev.selviren.win.WindowsAgent;
import dev.selviren.win.WindowsApplication;

import io.appium.java_client.AppiumDriver;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.TestExecutionExceptionHandler;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * A {@link BeforeAllCallback}, {@link AfterAllCallback}, {@link BeforeEachCallback}, {@link AfterEachCallback} and
 * {@link TestExecutionExceptionHandler} implementation that calls various listeners for test suite and test case life
 * cycle.
 */
public class JUnitReportingExtension implements BeforeAllCallback, AfterAllCallback, BeforeEachCallback, AfterEachCallback,
        TestExecutionExceptionHandler {

    /**
     * handleTestExecutionException puts the list of captured files under this GLOBAL-namespace
     * key, and afterEach reads it back; an absent (null) value makes afterEach capture the files
     * itself.
     */
    static final String PRE_CAPTURED_SCREENSHOTS_KEY = "dev.selviren.preCapturedScreenshots";

    /**
     * Holds the discovered reporter services as a set, each instance mapped to itself;
     * prepareReporterFor reads only the key set, so iteration order is not defined.
     */
    Map<JUnitReporterService, JUnitReporterService> services;
    /**
     * Every warning and info message about artifact capture goes here; failures in those steps are
     * logged, not thrown.
     */
    private final Logger logger;

    /**
     * Initializes the extension by setting available reporting service extensions.
     */
    public JUnitReportingExtension() {
        // ServiceLoader creates each provider lazily while forEach iterates, so a provider that
        // cannot be loaded makes this constructor fail with a ServiceConfigurationError.
        final var map = new ConcurrentHashMap<JUnitReporterService, JUnitReporterService>();
        ServiceLoader
                .load(JUnitReporterService.class)
                .forEach(s -> map.put(s, s));
        this.services = map;
        this.logger = new PumpoEvents();
    }

    /**
     * Initializes the test suite for the configured providers.
     *
     * @param extensionContext The current extension context.
     */
    public void beforeAll(final ExtensionContext extensionContext) {
        try {
            // Prepares the reporter in the class-level context; any failure, including an Error,
            // is wrapped so JUnit aborts the whole class.
            prepareReporterFor(extensionContext);
        } catch (Throwable e) {
            throw new IllegalStateException("Error preparing the reporter for the test suite", e);
        }
        // Reads back the reporter that prepareReporterFor just stored; the null check keeps a
        // missing reporter from failing the suite start.
        var reporter = JUnitReporterStorageSupport.findReporterIn(extensionContext);
        if (reporter != null) {
            reporter.startTestSuite();
        }
    }

    /**
     * Completes the test suite for the configured providers.
     *
     * @param extensionContext The current extension context.
     */
    public void afterAll(final ExtensionContext extensionContext) {
        // Completes whichever reporter is found for the class-level context, normally the one
        // stored by beforeAll.
        var reporter = JUnitReporterStorageSupport.findReporterIn(extensionContext);
        if (reporter != null) {
            reporter.completeTestSuite();
        }
    }

    public void beforeEach(final ExtensionContext extensionContext) {

        // The fallbacks keep the case name non-null, giving for example
        // "null_test_class#null_test_method" when JUnit supplies neither.
        var testClassName = extensionContext.getTestClass()
                .map(Class::getSimpleName)
                .orElse("null_test_class");

        var testMethodName = extensionContext.getTestMethod()
                .map(Method::getName)
                .orElse("null_test_method");

        // Uses simple names, e.g. "LoginTest#checkTitle", unlike the fully qualified class names
        // used for the log and page source folders below.
        var testCaseName = testClassName + "#" + testMethodName;

        // Each test overwrites the previous value; it is put before the test's reporter is
        // created.
        extensionContext.getStore(ExtensionContext.Namespace.GLOBAL).put("testCaseName", testCaseName);

        try {
            // Builds a new reporter for each test method, kept in the method-level context and
            // separate from the suite reporter made in beforeAll.
            prepareReporterFor(extensionContext);
        } catch (Throwable e) {
            throw new IllegalStateException("Error preparing the reporter for a test case", e);
        }

        // startTestcase is called only on the reporter found for this test's context.
        var reporter = JUnitReporterStorageSupport.findReporterIn(extensionContext);
        if (reporter != null) {
            reporter.startTestcase();
        }

    }

    public void afterEach(final ExtensionContext extensionContext) {

        var testClassName = extensionContext.getTestClass()
                .map(Class::getSimpleName)
                .orElse("null_test_class");

        var testMethodName = extensionContext.getTestMethod()
                .map(Method::getName)
                .orElse("null_test_method");

        var testCaseName = testClassName + "#" + testMethodName;
        // Stores the same name again, built the same way as in beforeEach.
        extensionContext.getStore(ExtensionContext.Namespace.GLOBAL).put("testCaseName", testCaseName);


        // getExecutionException is empty when the test and its lifecycle methods succeeded, which
        // selects the plain completeTestcase path below.
        if (extensionContext.getExecutionException().isPresent()) {

            final var cause = extensionContext.getExecutionException().get();
            // Null when handleTestExecutionException did not run, for example when the failure
            // came from a before-each method rather than the test body; the files are then
            // captured here instead.
            var screenshots  = (List<File>) extensionContext.getStore(ExtensionContext.Namespace.GLOBAL)
                    .get(PRE_CAPTURED_SCREENSHOTS_KEY);

            if(screenshots == null)
                screenshots = logOrSaveScreenshotAndPageSource(extensionContext);

            // The steps below keep their order: stopping the video needs the live mobile driver,
            // so closing the mobile drivers must come last.
            logger.log(LogLevel.INFO, "Captured {} screenshots", screenshots.size());

            // 1.- stop video recording
            stopRecordingVideo(extensionContext);

            // 2.- get page source on default context and save it to file
            getDefaultContextPageSource(extensionContext);

            // 3.- get logs for console and network on each remote web agent
            saveNetworkAndConsoleLogs(extensionContext);

            // 4.- close mobile driver
            closeMobileDriver(extensionContext);

            try {

                // The reporter is completed only after all artifacts have been gathered, so the
                // screenshot list is complete.
                var reporter = JUnitReporterStorageSupport.findReporterIn(extensionContext);
                if (reporter != null) {

                    // Receives the test's own exception as the cause together with the moved or
                    // newly taken screenshot and page source files.
                    reporter.completeTestcaseFailed(cause, screenshots);

                } else {

                    logger.log(LogLevel.WARN, "Reporter is not found in the extension context");
                }

            } catch (TestCaseFailureException expected) {

                // do not re-throw the failure exception

            } catch (Throwable replacement) {

                // The failure is logged with its full stack trace before deciding whether it can
                // be attached to the test failure.
                logger.log(LogLevel.WARN, "Error completing the test case: {}", ExceptionUtils.getStackTrace(replacement));

                // Throwable.addSuppressed rejects self-suppression, so identical throwables are
                // skipped; a replacement that merely wraps the cause, e.g. new
                // RuntimeException(cause), and any Error are also left out.
                if (replacement instanceof Error || cause == replacement || cause == replacement.getCause()) {
                    // incompatible for suppression. Ignore
                } else {
                    // Attaches the reporter failure to the test's exception, so the test's own
                    // failure stays the primary one JUnit reports.
                    cause.addSuppressed(replacement);
                }
            }

        } else {

            // Success path: no artifacts are collected and the mobile drivers are not quit here.
            var reporter = JUnitReporterStorageSupport.findReporterIn(extensionContext);
            if (reporter != null) {

                reporter.completeTestcase();

            } else {

                logger.log(LogLevel.WARN, "Reporter is not found in the extension context");
            }
        }

    }

    /**
     * Initialize the reporter.
     *
     * @param extensionContext The current extension context.
     */
    private void prepareReporterFor(ExtensionContext extensionContext) {

        // An empty aggregating reporter is the default, so a reporter is stored even when
        // reporting is off or no services were found.
        AggregatingReporter reporter = new AggregatingReporter();

        // Boolean.TRUE.equals treats a missing (null) setting as false, so reporting stays off
        // unless "pn5.reporting.enabled" is explicitly true.
        boolean isReportingEnabled = Boolean.TRUE.equals(ConfigHelper.getBoolean(extensionContext, "pn5.reporting.enabled"));
        if (isReportingEnabled && !services.isEmpty()) {

            // Asks each discovered service for its reporter for this context and aggregates them.
            reporter = new AggregatingReporter(
                    services.keySet().stream()
                            .map(s -> s.getReporter(extensionContext))
                            .collect(Collectors.toList())
            );
        }

        // The reporter is stored before init runs, so it stays in the context even when init
        // throws and the caller wraps that failure.
        JUnitReporterStorageSupport.storeReporter(extensionContext, reporter);
        reporter.init(extensionContext, "pn5");
    }

    /**
     * Captures screenshots and page sources for the failed test and re-throws the exception.
     *
     * @param extensionContext The test extension context.
     * @param throwable        The test exception.
     * @throws Throwable Always re-throws the given exception.
     */
    @Override
    public void handleTestExecutionException(ExtensionContext extensionContext, Throwable throwable) throws Throwable {
        // each test keeps the file names for the screenshot and page source to have them available in afterEach method
        var screenshots = logOrSaveScreenshotAndPageSource(extensionContext);
        // Captures while the failure is still showing, since JUnit calls this handler before
        // after-each methods run; rethrowing keeps the test failed.
        extensionContext.getStore(ExtensionContext.Namespace.GLOBAL).put(PRE_CAPTURED_SCREENSHOTS_KEY, screenshots);
        throw throwable;
    }

    /**
     * Save the logs for console and network requests.
     *
     * @param extensionContext The test extension context.
     */
    private void saveNetworkAndConsoleLogs(ExtensionContext extensionContext) {

        // Saves Chrome console and performance logs into a per-test folder when
        // "pn5.webdriver.browser.logs" is enabled.
        Config config = ConfigHelper.getConfig(extensionContext);

        if (config.getBoolean("pn5.webdriver.browser.logs")) {

            @SuppressWarnings("unchecked")
            var listOfTestProxies = (ArrayList<Object>) extensionContext.getStore(ExtensionContext.Namespace.GLOBAL)
                    .get("dev.selviren.testProxiesKeyForLocalStore");

            if (listOfTestProxies != null) {

                for (var proxy : listOfTestProxies) {

                    if (proxy instanceof WebApplication webApplication) {

                        RemoteWebAgent remoteWebAgent = (RemoteWebAgent) webApplication.getAgent();
                        // Proxies without an agent, or whose reports folder is disabled, are
                        // skipped.
                        if (remoteWebAgent == null) {
                            continue;
                        }

                        if (!remoteWebAgent.isReportsFolderEnabled()) {
                            continue;
                        }

                        String reportsFolderPath = remoteWebAgent.getReportsFolder();

                        var remoteDriver = (RemoteWebDriver) remoteWebAgent.getDriver();

                        // Only Chrome sessions are handled; the "browser" and "performance" log
                        // types are read from them.
                        if (!remoteDriver.getCapabilities().getBrowserName().equalsIgnoreCase("chrome")) {
                            continue;
                        }

                        // get logs on console and network activity
                        LogEntries consoleLog = remoteDriver.manage().logs().get("browser");
                        // Both log types are fetched outside the try below, so a failure in
                        // fetching them is not caught by it.
                        LogEntries networkLog = remoteDriver.manage().logs().get("performance");

                        // save all in report folder
                        try {

                            // Builds "<reports>/<fully qualified class>#<method>", e.g.
                            // "target/reports/com.acme.LoginTest#checkTitle"; requireNonNull
                            // throws when either is missing, and that is caught and logged below.
                            reportsFolderPath = reportsFolderPath + File.separator + Objects.requireNonNull(extensionContext.getTestClass().orElse(null)).getName()
                                    + "#" + Objects
                                    .requireNonNull(extensionContext.getTestMethod().orElse(null)).getName();
                            // Each file name is prefixed with the current milliseconds; the two
                            // calls can yield different prefixes.
                            Path filePathNetworkRequests = Paths.get(reportsFolderPath + File.separator + System.currentTimeMillis() + "_network.log");
                            Path filePathConsoleLog = Paths.get(reportsFolderPath + File.separator + System.currentTimeMillis() + "_console.log");

                            // create folder and files
                            Files.createDirectories(filePathNetworkRequests.getParent());
                            // createFile throws if a file of that name already exists, for example
                            // two proxies in the same millisecond; the catch below logs it and the
                            // loop goes on.
                            Files.createFile(filePathNetworkRequests);
                            Files.createFile(filePathConsoleLog);

                            // write to network requests file
                            Path networkFileNameLocation = Files.write(
                                    filePathNetworkRequests,
                                    String.join("\n", networkLog.getAll().stream().map(LogEntry::toString).collect(Collectors.joining(System.lineSeparator())))
                                            .getBytes(StandardCharsets.UTF_8));

                            // write to console file
                            Path consoleFileNameLocation = Files.write(
                                    filePathConsoleLog,
                                    String.join("\n", consoleLog.getAll().stream().map(LogEntry::toString).collect(Collectors.joining(System.lineSeparator())))
                                            .getBytes(StandardCharsets.UTF_8));

                            // String.join with a single element returns it unchanged, so entries
                            // end up separated by the platform line separator.
                            logger.log(LogLevel.INFO, "Console logs saved to file {}", new File(consoleFileNameLocation.toUri()).getAbsolutePath());
                            logger.log(LogLevel.INFO, "Network requests logs saved to file {}", new File(networkFileNameLocation.toUri()).getAbsolutePath());

                        } catch (Throwable e) {
                            // Any failure for one proxy is logged and the loop continues with the
                            // next proxy.
                            logger.log(LogLevel.WARN, "Failed to get logs for console and network requests. Reason: {}", e.getMessage());
                        }
                    }

                }
            }
        }
    }

    /**
     * Save a screenshot and page source to the reports folder of the test case.
     *
     * @param extensionContext The test extension context.
     */
    private List<File> logOrSaveScreenshotAndPageSource(ExtensionContext extensionContext) {

        // Collects files from every proxy into one list, which afterEach hands to the reporter.
        List<File> screenshotsAndPageSource = new ArrayList<>();

        @SuppressWarnings("unchecked")
        var listOfTestProxies = (ArrayList<Object>) extensionContext.getStore(ExtensionContext.Namespace.GLOBAL)
                .get("dev.selviren.testProxiesKeyForLocalStore");

        if (listOfTestProxies != null) {

            for (var proxy : listOfTestProxies) {

                // Per-proxy state is reset; a proxy matching none of the three types leaves
                // everything null or empty, and nothing is captured for it.
                String reportsFolderPath = null;
                TakesScreenshot takesScreenshot = null;
                String type = "";
                boolean screenshotExists = false;

                if (proxy instanceof WebApplication webApplication) {
                    RemoteWebAgent remoteWebAgent = (RemoteWebAgent) webApplication.getAgent();

                    if (remoteWebAgent == null || !remoteWebAgent.isReportsFolderEnabled())
                        continue;

                    reportsFolderPath = remoteWebAgent.getReportsFolder();
                    // The web driver must implement TakesScreenshot for this cast to succeed.
                    takesScreenshot = (TakesScreenshot) remoteWebAgent.getDriver();
                    type = "web";
                }
                if (proxy instanceof MobileApplication mobileApplication) {
                    RemoteMobileAgent mobileAgent = mobileApplication.getAgent();

                    if (mobileAgent == null || !mobileAgent.isReportsFolderEnabled())
                        continue;

                    reportsFolderPath = mobileAgent.getReportsFolder();
                    takesScreenshot = mobileAgent.getDriver();
                    type = "mobile";

                }
                if (proxy instanceof WindowsApplication windowsApplication) {

                    WindowsAgent windowsAgent = windowsApplication.getAgent();

                    if (windowsAgent == null)
                        continue;

                    // TODO: can we get this programatically instead of harcoding it?
                    reportsFolderPath = "target/reports";
                    takesScreenshot = windowsAgent.getDriver();
                    type = "windows";
                }

                if (reportsFolderPath != null) {

                    String screenshotFileName = null;
                    String sourceCodeFilename = null;

                    // find the screenshot and page source taken automatically by Selenide
                    File reportFolderFile = new File(reportsFolderPath);
                    // listFiles returns null when the path is not a directory or cannot be read;
                    // both file names then stay null.
                    if (reportFolderFile.listFiles() != null) {
                        List<File> files = Arrays.asList(Objects.requireNonNull(reportFolderFile.listFiles()));

                        // Takes the first top-level file ending in "png", case-insensitively, so
                        // "shot.PNG" matches; listFiles gives no ordering, so with several
                        // candidates the choice is not fixed.
                        screenshotFileName = files
                                .stream()
                                .filter(p -> !p.isDirectory())
                                .map(File::getAbsolutePath)
                                .filter(f -> f.toLowerCase().endsWith("png"))
                                .findFirst()
                                .orElse(null);

                        sourceCodeFilename = files
                                .stream()
                                .filter(p -> !p.isDirectory())
                                .map(File::getAbsolutePath)
                                .filter(f -> f.toLowerCase().endsWith("html"))
                                .findFirst()
                                .orElse(null);
                    }

                    // move the screenshot taken by Selenide and the page source to the test case folder in case they exist
                    try {

                        // add test case adjustments to the report folder
                        reportsFolderPath = reportsFolderPath + File.separator + ExtensionUtils.getReportFolder(extensionContext);
                        // From here on reportsFolderPath points at the test-case subfolder, and
                        // that path is also passed to the fallback screenshot below.
                        Files.createDirectories(Paths.get(reportsFolderPath));

                        // move the screenshot created automatically by Selenide
                        if (screenshotFileName != null) {

                            String newScreenshotFileLocation =
                                    reportsFolderPath
                                            + File.separator
                                            + Paths.get(screenshotFileName).getFileName();
                            // Files.move without options fails if the target already exists; the
                            // IOException is caught below, and screenshotExists stays false so a
                            // fresh screenshot is taken.
                            Files.move(Paths.get(screenshotFileName), Path.of(newScreenshotFileLocation));
                            File screenshotFile = new File(newScreenshotFileLocation);
                            screenshotsAndPageSource.add(screenshotFile);
                            logger.log(LogLevel.INFO, "Screenshot automatically taken by Selenide and saved to file {}", screenshotFile.getAbsolutePath());
                            screenshotExists = true;
                        }

                        // move the page source file created automatically by Selenide
                        if (sourceCodeFilename != null) {
                            String newSourceFileLocation =
                                    reportsFolderPath + File.separator
                                            + Paths.get(sourceCodeFilename).getFileName();
                            // A failed page-source move does not affect screenshotExists, so a
                            // moved screenshot still counts.
                            Files.move(Paths.get(sourceCodeFilename), Path.of(newSourceFileLocation));
                            File pageSourceFile = new File(newSourceFileLocation);
                            screenshotsAndPageSource.add(pageSourceFile);
                            logger.log(LogLevel.INFO, "Source code file automatically created by Selenide and saved to file {}", new File(newSourceFileLocation).getAbsolutePath());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Falls back to taking a screenshot whenever no existing png was moved, including
                // when no folder was set, in which case the call returns an empty list.
                if (!screenshotExists) {
                    screenshotsAndPageSource.addAll(analyzeErrorAndTakeScreenshot(reportsFolderPath, takesScreenshot, type));
                }
            }
        }

        return screenshotsAndPageSource;
    }

    private List<File> analyzeErrorAndTakeScreenshot(String reportsFolder, TakesScreenshot driver, String type) {

        // An empty type means no known proxy type matched, so nothing is taken.
        if (reportsFolder != null && driver != null && !StringUtils.isEmpty(type)) {

            try {
                byte[] file = driver.getScreenshotAs(OutputType.BYTES);

                // Produces names such as "<millis>_mobile.png", saved directly in the given
                // folder.
                String fileName = System.currentTimeMillis() + "_" + type + ".png";
                Path filePath = Paths.get(reportsFolder + File.separator + fileName);
                Files.createDirectories(filePath.getParent());
                // createFile fails if the name already exists; like any other failure here, this
                // is logged and an empty list is returned.
                Files.createFile(filePath);
                Files.write(filePath, file);

                File screenshotFile = filePath.toFile();

                logger.log(LogLevel.INFO, "Screenshot manually taken and saved to file {}", screenshotFile.getAbsolutePath());

                return List.of(screenshotFile);

            } catch (Throwable e) {
                logger.log(LogLevel.WARN, "Failed to take screenshot. Reason: {}", e.getMessage());
            }
        }

        return Collections.emptyList();
    }

    /**
     * Stop video recording on the mobile applications.
     *
     * @param extensionContext The test extension context.
     */
    private void stopRecordingVideo(ExtensionContext extensionContext) {

        Config config = ConfigHelper.getConfig(extensionContext);

        // With video disabled, only a debug message is logged and no driver is touched.
        if (config.getBoolean("pn5.video.enabled")) {

            @SuppressWarnings("unchecked")
            var listOfTestProxies = (ArrayList<Object>) extensionContext.getStore(ExtensionContext.Namespace.GLOBAL)
                    .get("dev.selviren.testProxiesKeyForLocalStore");

            if (listOfTestProxies != null) {

                for (var proxy : listOfTestProxies) {

                    // Each non-mobile proxy logs the unsupported-platform message once.
                    if (proxy instanceof MobileApplication mobileApplication) {

                        RemoteMobileAgent remoteMobileAgent = mobileApplication.getAgent();

                        // Needs the live driver, which is why afterEach runs this before
                        // closeMobileDriver.
                        AppiumDriver driver = remoteMobileAgent.getDriver();

                        // stop recording and move the video
                        RecordVideoClient.stopVideo(driver);

                    } else {

                        logger.log(LogLevel.INFO, "Stop recording and saving video for this platform is not supported (Only supported platform are IOS and ANDROID).");
                    }
                }
            }

        } else {

            logger.log(LogLevel.DEBUG, "Video recording disabled 'pn5.video.enabled = false'");
        }
    }

    /**
     * Quit the mobile drivers unless their session is to be kept.
     *
     * @param extensionContext The test extension context.
     */
    private void closeMobileDriver(ExtensionContext extensionContext) {

        @SuppressWarnings("unchecked")
        var listOfTestProxies = (ArrayList<Object>) extensionContext.getStore(ExtensionContext.Namespace.GLOBAL)
                .get("dev.selviren.testProxiesKeyForLocalStore");

        if (listOfTestProxies != null) {

            for (var proxy : listOfTestProxies) {

                if (proxy instanceof MobileApplication mobileApplication) {

                    RemoteMobileAgent remoteMobileAgent = mobileApplication.getAgent();

                    AppiumDriver driver = remoteMobileAgent.getDriver();

                    // Capabilities.is treats an absent capability as false, so the driver is quit
                    // unless "pn5:keepSession" is set to true.
                    Capabilities caps = Objects.requireNonNull(driver.getCapabilities());

                    if (!caps.is("pn5:keepSession")) {
                        driver.quit();
                    }
                }
            }
        }
    }

    /**
     * Get the source code of the default context.
     *
     * @param extensionContext The test extension context.
     */
    private void getDefaultContextPageSource(ExtensionContext extensionContext) {

        // The whole loop shares one try, so a failure on one proxy stops the remaining proxies
        // from being processed.
        try {

            @SuppressWarnings("unchecked")
            var listOfTestProxies = (ArrayList<Object>) extensionContext.getStore(ExtensionContext.Namespace.GLOBAL)
                    .get("dev.selviren.testProxiesKeyForLocalStore");

            if (listOfTestProxies != null) {

                for (var proxy : listOfTestProxies) {

                    if (proxy instanceof WebApplication webApplication) {

                        RemoteWebAgent remoteWebAgent = (RemoteWebAgent) webApplication.getAgent();

                        if (remoteWebAgent != null) {

                            if (!remoteWebAgent.isReportsFolderEnabled())
                                continue;

                            String reportsFolderPath = remoteWebAgent.getReportsFolder();

                            // An empty reports folder falls back to "target/reports".
                            if (reportsFolderPath.isEmpty())
                                reportsFolderPath = "target/reports";

                            // Builds the same "<folder>/<fully qualified class>#<method>" path as
                            // the log files; a missing class or method throws and ends up in the
                            // catch below.
                            reportsFolderPath = reportsFolderPath + File.separator
                                    + Objects.requireNonNull(extensionContext.getTestClass().orElse(null)).getName()
                                    + "#"
                                    + Objects.requireNonNull(extensionContext.getTestMethod().orElse(null)).getName();

                            WebDriver remoteDriver = remoteWebAgent.getDriver();
                            // Leaves any frame so the saved source is the top-level document; the
                            // driver stays switched to the default content afterwards.
                            remoteDriver.switchTo().defaultContent();
                            String defaultContextPageSource = remoteDriver.getPageSource();
                            String fileName = System.currentTimeMillis() + "_defaultContext_pageSource.html";

                            String fileNameLocation = reportsFolderPath + File.separator + fileName;
                            Path filePath = Paths.get(fileNameLocation);

                            Files.createDirectories(filePath.getParent());
                            // createFile throws if a file with this name already exists, which
                            // also ends the loop through the outer catch.
                            Files.createFile(filePath);
                            Files.writeString(filePath, defaultContextPageSource);

                            logger.log(LogLevel.INFO, "Default context page source manually saved to file {}", new File(fileNameLocation).getAbsolutePath());
                        }
                    }
                }
            }
        } catch (Throwable e) {

            logger.log(LogLevel.WARN, "Failed to save page source in default context. Reason: {}", e.getMessage());
        }
    }

}
