package dev.selviren;

import java.util.List;
import java.util.Map;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.chromium.ChromiumOptions;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxOptions;

/**
 * DriverOptionsConvertor is a utility class that provides methods to convert generic driver capabilities
 * into browser-specific option objects for various web drivers.
 *
 * This class is useful when setting up web driver instances with specific browser capabilities.
 * It supports the conversion of capabilities for Chrome, Edge, and Firefox browsers.
 */

public class DriverOptionsConvertor {

    /**
     * Converts the given MutableCapabilities into ChromeOptions, applying the provided capabilities to Chrome.
     *
     * @param capabilities The MutableCapabilities instance to be converted.
     * @return A ChromeOptions object with the provided capabilities.
     */
    public static ChromeOptions convertToChromeOptions(MutableCapabilities capabilities) {
        // The vendor map is turned into typed options first; merge then lays the full capabilities
        // over them.
        ChromeOptions options = new ChromeOptions();
        // A missing or non-map value skips the vendor step, and the remaining capabilities are
        // still merged.
        Object rawOptions = capabilities.getCapability("goog:chromeOptions");
        if (rawOptions instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> chromeMap = (Map<String, Object>) rawOptions;
            applyChromiumOptions(options, chromeMap);
        }
        // merge copies the caller's browserName, so it is overwritten next; it is read from the
        // unmerged options, which still hold the default name.
        ChromeOptions merged = options.merge(capabilities);
        // chromedriver accepts only "chrome", not a caller's "chromium"
        merged.setCapability("browserName", options.getBrowserName());
        return merged;
    }

    /**
     * Converts the given MutableCapabilities into EdgeOptions, applying the provided capabilities to Edge.
     *
     * @param capabilities The MutableCapabilities instance to be converted.
     * @return An EdgeOptions object with the provided capabilities.
     */
    public static EdgeOptions convertToEdgeOptions(MutableCapabilities capabilities) {
        // Same order as the Chrome path, using the Edge vendor key.
        EdgeOptions options = new EdgeOptions();
        Object rawOptions = capabilities.getCapability("ms:edgeOptions");
        if (rawOptions instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> edgeMap = (Map<String, Object>) rawOptions;
            applyChromiumOptions(options, edgeMap);
        }
        // merge copies the caller's browserName; the unmerged options still hold the default,
        // which is written back next.
        EdgeOptions merged = options.merge(capabilities);
        // msedgedriver accepts only "MicrosoftEdge", not a caller's "edge"
        merged.setCapability("browserName", options.getBrowserName());
        return merged;
    }

    /**
     * Converts the given MutableCapabilities into FirefoxOptions, applying the provided capabilities to Firefox.
     *
     * @param capabilities The MutableCapabilities instance to be converted.
     * @return A FirefoxOptions object with the provided capabilities.
     */
    public static FirefoxOptions convertToFirefoxOptions(MutableCapabilities capabilities) {
        // Unlike the Chrome and Edge paths, browserName is not rewritten after the merge.
        FirefoxOptions options = new FirefoxOptions();
        Object rawOptions = capabilities.getCapability("moz:firefoxOptions");
        if (rawOptions instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> firefoxMap = (Map<String, Object>) rawOptions;

            // args must hold a list of strings.
            if (firefoxMap.containsKey("args")) {
                options.addArguments((List<String>) firefoxMap.get("args"));
            }

            if (firefoxMap.containsKey("prefs")) {
                Map<String, Object> prefs = (Map<String, Object>) firefoxMap.get("prefs");
                for (Map.Entry<String, Object> entry : prefs.entrySet()) {
                    Object value = entry.getValue();
                    // Boolean and Integer prefs keep their type; any other value is sent as its
                    // toString, so a Double 1.5 becomes "1.5" and a Long 7 becomes "7".
                    if (value instanceof Boolean) {
                        options.addPreference(entry.getKey(), (Boolean) value);
                    } else if (value instanceof Integer) {
                        options.addPreference(entry.getKey(), (Integer) value);
                    } else {
                        options.addPreference(entry.getKey(), value.toString());
                    }
                }
            }
        }
        return options.merge(capabilities);
    }

    /**
     * Helper method to apply options from a map to a ChromiumOptions object (Chrome or Edge).
     *
     * @param options Chromium-based browser options.
     * @param optionsMap Map of capabilities for the Chromium-based browser.
     */
    private static void applyChromiumOptions(ChromiumOptions<?> options, Map<String, Object> optionsMap) {
        if (optionsMap.containsKey("args")) {
            options.addArguments((List<String>) optionsMap.get("args"));
        }
        if (optionsMap.containsKey("prefs")) {
            // Prefs are passed on as an experimental option
            options.setExperimentalOption("prefs", optionsMap.get("prefs"));
        }
        // Every key other than args and prefs is set as an experimental option unchanged, e.g.
        // {"args": [...], "excludeSwitches": [...]} yields the argument list plus an
        // excludeSwitches experimental option.
        for (Map.Entry<String, Object> entry : optionsMap.entrySet()) {
            String key = entry.getKey();
            // Skipping these keeps args and prefs from being set a second time as raw experimental
            // options.
            if (!key.equals("args") && !key.equals("prefs")) {
                options.setExperimentalOption(key, entry.getValue());
            }
        }
    }
}
