/*
 * Static entry points that build application proxies for Windows, web, HTTP, Kafka and SQL agents.
 * The class-based variants each create their own Core, resolve a driver URL from the agent class
 * and its config, and build capabilities from the class's Capability annotations. They then hand
 * everything to the matching Support.createProxy. The map-only variants skip the annotations and
 * pass a null URL together with the caller's map.
 */
package dev.selviren.robot;

import dev.selviren.core.LogLevel;
import dev.selviren.core.spring.Core;
import dev.selviren.core.util.ExtensionUtils;
import dev.selviren.core.webdriver.Capability;
import dev.selviren.remote.http.HttpApplication;
import dev.selviren.remote.http.HttpApplicationSupport;
import dev.selviren.remote.kafka.KafkaApplication;
import dev.selviren.remote.kafka.KafkaApplicationSupport;
import dev.selviren.remote.sql.SqlApplication;
import dev.selviren.remote.sql.SqlApplicationSupport;
import dev.selviren.web.WebApplication;
import dev.selviren.web.WebApplicationSupport;
import dev.selviren.win.WindowsApplication;
import dev.selviren.win.WindowsApplicationSupport;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Marvin {

    /**
     * Kept only as an alias that forwards to the Windows variant.
     */
    @Deprecated(forRemoval = true)
    public static WindowsApplication bootstrapApplication(Map<String, Object> capabilities) {
        return bootstrapWindowsApplication(capabilities);
    }

    @Deprecated(forRemoval = true)
    public static <AO extends WindowsApplication> AO bootstrapApplication(Class<AO> agentClz) {
        return bootstrapWindowsApplication(agentClz);
    }

    /**
     * Uses the base WindowsApplication type and a fresh Core, and passes the caller's map straight
     * through, so no annotation, merge or default step is applied.
     */
    public static WindowsApplication bootstrapWindowsApplication(Map<String, Object> capabilities) {
        return WindowsApplicationSupport.createProxy(WindowsApplication.class, null, capabilities, new Core());
    }

    public static <AO extends WindowsApplication> AO bootstrapWindowsApplication(Class<AO> agentClz) {
        var core = new Core();

        // The driver URL comes from the agent class and the Core's config and is logged before the
        // proxy is built.
        var farmUrl = ExtensionUtils.getDriverUrl(agentClz, core.getConfig());

        core.getLogger().log(LogLevel.INFO, "Creating proxy for driver of type {} on url: {}",
                agentClz.getSimpleName(), farmUrl);

        // Windows capabilities go through toCapabilitiesMap only, with no analyze,
        // additional-capability or computeDefaults step as in the shared bootstrap.
        var capabilities = Arrays.stream(agentClz.getAnnotationsByType(Capability.class))
                .collect(ExtensionUtils.toCapabilitiesMap(core.getConfig()));

        return WindowsApplicationSupport.createProxy(agentClz, farmUrl, capabilities, core);
    }

    public static WebApplication bootstrapWebApplication(Map<String, Object> capabilities) {
        // Web counterpart of the map-only Windows bootstrap: base WebApplication type, null URL,
        // caller's map unchanged.
        return WebApplicationSupport.createProxy(WebApplication.class, null, capabilities, new Core());
    }


    public static <AO extends WebApplication> AO bootstrapWebApplication(Class<AO> agentClz) {
        // Same as the two-argument form with no additional capabilities.
        return bootstrapWebApplication(agentClz, null);
    }

    public static <AO extends WebApplication> AO bootstrapWebApplication(Class<AO> agentClz, @Nullable Map<String, Object> additionalCapabilities) {
        return bootstrapApplication(agentClz, additionalCapabilities, WebApplicationSupport::createProxy);
    }

    public static <AO extends HttpApplication> AO bootstrapHttpApplication(Class<AO> agentClz, @Nullable Map<String, Object> additionalCapabilities) {
        return bootstrapApplication(agentClz, additionalCapabilities, HttpApplicationSupport::createProxy);
    }

    public static <AO extends KafkaApplication> AO bootstrapKafkaApplication(Class<AO> agentClz, @Nullable Map<String, Object> additionalCapabilities) {
        return bootstrapApplication(agentClz, additionalCapabilities, KafkaApplicationSupport::createProxy);
    }

    public static <AO extends SqlApplication> AO bootstrapSqlApplication(Class<AO> agentClz, @Nullable Map<String, Object> additionalCapabilities) {
        return bootstrapApplication(agentClz, additionalCapabilities, SqlApplicationSupport::createProxy);
    }

    /**
     * Shared pipeline for the non-Windows class-based bootstraps. Annotations are analyzed against
     * the config, parsed into a map, overlaid by the caller's map, and only then completed by
     * computeDefaults. Because defaults run last, they see the merged values.
     */
    private static <AO> AO bootstrapApplication(Class<AO> agentClz, @Nullable Map<String, Object> additionalCapabilities,
                                                CreateProxyFunction<AO> createProxyFunction) {
        var core = new Core();
        var logger = core.getLogger();

        var farmUrl = ExtensionUtils.getDriverUrl(agentClz, core.getConfig());

        logger.log(LogLevel.INFO, "Creating proxy for driver of type {} on url: {}",
                agentClz.getSimpleName(), farmUrl);

        var capabilitiesList = agentClz.getAnnotationsByType(Capability.class);
        // analyzeCapabilities may return a different array, so its result replaces the raw
        // annotation list before parsing.
        capabilitiesList = ExtensionUtils.analyzeCapabilities(capabilitiesList, core.getConfig());

        var capabilities = ExtensionUtils.parseCapabilities(capabilitiesList, core.getConfig());

        if (additionalCapabilities != null) {
            // these should be applied last, overriding anything taken from annotation
            ExtensionUtils.addAdditionalCapabilities(capabilities, deepMutableCopy(additionalCapabilities));
        }

        // Runs after the merge so that defaults are derived from the final capability set.
        ExtensionUtils.computeDefaults(capabilities);

        // The method reference passed in picks which Support class builds the proxy.
        return createProxyFunction.apply(agentClz, farmUrl, capabilities, core);
    }

    /**
     * Only copies maps deeply; other values are copied by reference.
     */
    private static Map<String, Object> deepMutableCopy(Map<String, Object> src) {
        // Example: copying {a: {b: 1}, c: someList} gives a new outer map and a new map for a,
        // while c still refers to the same list.
        var copy = new HashMap<String, Object>();
        src.forEach((k, v) -> copy.put(k, v instanceof Map ? deepMutableCopy((Map<String, Object>) v) : v));
        return copy;
    }


}
