/*
 * Builds a locally managed browser driver when no remote farm URL is configured, which is what
 * shouldUseAutomaticWebdriver checks. automaticallySetupDriver reads the browserName capability
 * and asks WebDriverManager to set up the matching driver binary. It then turns the capabilities
 * into browser-specific options, through DriverOptionsConvertor or a direct merge, and starts the
 * driver. During setup it holds the org.apache.hc logger at INFO or a less verbose level, and
 * restores the previous level in a finally block. Browser names it cannot handle raise
 * AutomaticWebDriverUnavailableException, whose message points to the 'webdriver.url' config key.
 */
package dev.selviren;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import dev.selviren.core.Logger;
import dev.selviren.logging.TestSpecificLogger;

import io.github.bonigarcia.wdm.WebDriverManager;

import jakarta.annotation.Nullable;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.remote.Browser;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.safari.SafariDriver;
import org.openqa.selenium.safari.SafariOptions;
import org.slf4j.LoggerFactory;

public class AutomaticWebDriver {

    private static final Logger LOG =
            TestSpecificLogger.getLogger(AutomaticWebDriver.class);

    /**
     * The cast to logback's context requires SLF4J to be bound to logback; otherwise class
     * initialization fails with a ClassCastException.
     */
    private static final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

    private static final org.slf4j.Logger rootLogger = loggerContext.getLogger("ROOT");

    public static boolean shouldUseAutomaticWebdriver(String farmUrl) {
        // Only null or a zero-length string counts as unset, so a URL made of a single space
        // returns false.
        return farmUrl == null || farmUrl.isEmpty();
    }

    public static RemoteWebDriver automaticallySetupDriver(MutableCapabilities capabilities) {
        // getLevel returns null when no level was set on this logger itself, so the finally block
        // may restore null, which makes the logger inherit from its parent again.
        ch.qos.logback.classic.Logger apacheLogger = loggerContext.getLogger("org.apache.hc");
        Level originalLogLevel = apacheLogger.getLevel();
        // The try covers every return and the throw below, so the level is restored on each exit.
        try {
            // Raise the log level to INFO if it is unset or more verbose (e.g., DEBUG, TRACE)
            if (originalLogLevel == null || originalLogLevel.levelInt < Level.INFO.levelInt) {
                apacheLogger.setLevel(Level.INFO);
            }

        // Without browserName the caller's capabilities are ignored and a default ChromeDriver is
        // started.
        if (capabilities.getCapability("browserName") == null) {
            LOG.warn("Unknown browser name! Setting up ChromeDriver as a fallback");
            WebDriverManager.chromedriver().setup();
            return new ChromeDriver();
        }

        String browserName = capabilities.getCapability("browserName").toString();
        // Matching is case-insensitive, so 'Chrome' and 'CHROMIUM' both reach the first case; the
        // capability value itself is not changed here.
        switch (browserName.toLowerCase()) {
            case "chrome":
            case "chromium":
                WebDriverManager.chromedriver().setup();
                LOG.info("Using automatically managed ChromeDriver");
                return new ChromeDriver(DriverOptionsConvertor.convertToChromeOptions(capabilities));

            case "firefox":
                WebDriverManager.firefoxdriver().setup();
                LOG.info("Using automatically managed FirefoxDriver");
                return new FirefoxDriver(DriverOptionsConvertor.convertToFirefoxOptions(capabilities));

            case "edge":
                WebDriverManager.edgedriver().setup();
                LOG.info("Using automatically managed EdgeDriver");
                return new EdgeDriver(DriverOptionsConvertor.convertToEdgeOptions(capabilities));

            case "iexplorer":
                WebDriverManager.iedriver().setup();
                InternetExplorerOptions ieOptions = new InternetExplorerOptions().merge(new MutableCapabilities(capabilities));
                // IEDriverServer accepts only "internet explorer", not a caller's "iexplorer"
                ieOptions.setCapability("browserName", Browser.IE.browserName());
                LOG.info("Using automatically managed InternetExplorerDriver");
                return new InternetExplorerDriver(ieOptions);

            case "safari":
                WebDriverManager.safaridriver().setup();
                // Unlike the IE case, the caller's browserName is kept as given.
                SafariOptions safariOptions = new SafariOptions().merge(new MutableCapabilities(capabilities));
                LOG.info("Using automatically managed SafariDriver");
                return new SafariDriver(safariOptions);

            default:
                // For example, 'opera' ends here with a message that names 'opera', and the
                // finally block still resets the log level.
                throw new AutomaticWebDriverUnavailableException(browserName);
            }
        } finally {
            // Reset to the original log level
            loggerContext.getLogger("org.apache.hc").setLevel(originalLogLevel);
        }
    }

    public static class AutomaticWebDriverUnavailableException extends RuntimeException {

        /**
         * A null name leaves out the middle sentence, so the message gives only the URL hint and
         * the config key.
         */
        private static String getExceptionMessage(@Nullable String browserName) {
            String browserNameMessage = "";
            if (browserName != null)
                browserNameMessage = "Automatic setup isn't supported for '" + browserName + "'. ";

            return "Cannot find the WebDriver url. " + browserNameMessage +
                    "Please configure url to a Test Farm in the config under key 'webdriver.url'.";
        }

        public AutomaticWebDriverUnavailableException(@Nullable String browserName) {
            super(getExceptionMessage(browserName));
        }
    }
}
