/*
 * Supplies JUnit 5 test method parameters whose type is assignable to the configured client type,
 * building a proxy for each one. For each parameter it reads the driver URL and then merges
 * capabilities from the type and parameter annotations. It then fills in defaults and, for test
 * methods, writes a generated session name into the "selenoid:options" capability group. Each
 * proxy is recorded in the core's local store under TEST_PROXIES_KEY. After each test, the proxies
 * listed under that key in the global store are asked to close their sessions and are removed.
 */
package dev.selviren.core.webdriver;

import dev.selviren.Utils;
import dev.selviren.core.CoreAccessor;
import dev.selviren.core.LogLevel;
import dev.selviren.core.junit5.Core;
import dev.selviren.core.util.ExtensionUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;

public abstract class WebDriverClientExtension<APPLICATION_OBJECT_TYPE> implements ParameterResolver, AfterEachCallback {

    /**
     * The same key is used to register proxies when they are created and to find them again when
     * sessions are closed after each test.
     */
    public static final String TEST_PROXIES_KEY = "dev.selviren.testProxiesKeyForLocalStore";
    private final Class<APPLICATION_OBJECT_TYPE> clientType;

    protected WebDriverClientExtension(Class<APPLICATION_OBJECT_TYPE> applicationObjectType) {
        clientType = applicationObjectType;
    }

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        // A parameter is supported when its declared type is clientType or a subtype of it, so
        // resolveParameter can cast that type below.
        return Optional.of(parameterContext)
                .map(ParameterContext::getParameter)
                .map(Parameter::getType)
                .filter(clientType::isAssignableFrom)
                .isPresent();
    }

    @Override
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
        final Parameter parameter = parameterContext.getParameter();
        final Core core = Core.get(extensionContext);
        String driverUrl = ExtensionUtils.getDriverUrl(parameter, core.getConfig());

        core.getLogger().log(LogLevel.INFO, "Creating proxy for driver of type {} on url: {}", clientType.getSimpleName(), driverUrl);

        // Annotation capabilities are parsed first, then defaults are computed over them, and only
        // then is the test name added, so the name can include a "name" capability that came from
        // the annotations.
        Map<String, Object> capabilities = getCapabilitiesFromAnnotations(core, parameter);
        ExtensionUtils.computeDefaults(capabilities);
        computeTestName(capabilities, core, extensionContext, parameterContext);

        return createAndRegisterProxy((Class<? extends APPLICATION_OBJECT_TYPE>) parameter.getType(), driverUrl, capabilities, core);
    }

    /**
     * The name is built only when a test method is present. Example: with tester.name "qa", a test
     * method "login" with no DisplayName, and a parameter "page" of type LoginPage, the name is
     * "qa - <current time> - login >> LoginPage / page". Without tester.name the "qa - " prefix is
     * left out, and a non-blank "name" capability adds " / " plus its value at the end.
     */
    private void computeTestName(Map<String, Object> capabilities, Core core, ExtensionContext extensionContext, ParameterContext parameterContext) {
        if (extensionContext.getTestMethod().isPresent()) {
            boolean enforceTesterIdentity = core.getConfig().getOrDefault("globalConfig.enforceTesterName", false);
            String testerIdentity = core.getConfig().get("tester.name");

            // Fails before any name is built when the config demands a tester name and none is
            // set.
            if (enforceTesterIdentity && testerIdentity == null) {
                String errorMessage = "Tester's identity needs to be configured in configuration files under the key tester.name";
                core.getLogger().log(LogLevel.ERROR,errorMessage);
                throw new IllegalArgumentException(errorMessage);
            }

            DisplayName[] displayNameAnnotations = extensionContext.getTestMethod().get().getAnnotationsByType(DisplayName.class);
            String methodDisplayName;
            if(displayNameAnnotations.length > 0) {
                methodDisplayName = displayNameAnnotations[0].value();
            } else {
                methodDisplayName = extensionContext.getTestMethod().get().getName();
            }

            StringBuilder testNameSB = new StringBuilder(64);
            if (testerIdentity != null) testNameSB.append(testerIdentity).append(" - ");

                    // The time zone comes from the "timeZoneCity" config value and defaults to
                    // "Prague".
                    testNameSB.append(Utils.currentTimeAsString(Utils.zoneIdFrom(core.getConfig().getOrDefault("timeZoneCity", "Prague")))).append(" - ")
                    .append(methodDisplayName)
                    .append(" >> ")
                    .append(parameterContext.getParameter().getType().getSimpleName())
                    .append(" / ")
                    .append(parameterContext.getParameter().getName());

            String capabilityTestName = Objects.toString(capabilities.get("name"), null);
            if(capabilityTestName != null && !capabilityTestName.isBlank()) {
                testNameSB.append(" / ").append(capabilityTestName);
            }

            ensureCapabilitiesGroup(capabilities, "selenoid:options")
                    .put("name", testNameSB.toString());
        }
    }

    /**
     * An empty key returns the top-level map itself. Any other key returns the nested map stored
     * under it, creating and storing an empty HashMap the first time.
     */
    public static Map<String, Object> ensureCapabilitiesGroup(Map<String, Object> capabilities, String mapKey) {
        if (mapKey.isEmpty()) return capabilities;
        Map<String, Object> group = (Map<String, Object>) capabilities.get(mapKey);
        if (group == null) {
            group = new HashMap<>();
            capabilities.put(mapKey, group);
        }
        return group;
    }

    /**
     * Returns null when the group is absent; the group and the value are cast to HashMap and
     * String.
     */
    public static String getCapabilityUnder(Map<String, Object> capabilities, String groupKey, String key) {
        HashMap<String, Object> groupCapabilities = (HashMap<String, Object>) capabilities.get(groupKey);
        if(groupCapabilities != null) {
            return (String) groupCapabilities.get(key);
        } else {
            return null;
        }
    }

    protected APPLICATION_OBJECT_TYPE createAndRegisterProxy(Class<? extends APPLICATION_OBJECT_TYPE> type, String driverUrl, Map<String, Object> capabilities, Core core) {
        APPLICATION_OBJECT_TYPE proxy = createProxy(type, driverUrl, capabilities, core);
        registerProxy(core, proxy);
        return proxy;
    }

    protected void registerProxy(Core core, APPLICATION_OBJECT_TYPE proxy) {
        core.getLocalStore()
                .getOrCalculate(TEST_PROXIES_KEY, s->new ArrayList<>())
                .add(proxy);
    }

    protected Map<String, Object> getCapabilitiesFromAnnotations(Core core, Parameter parameter) {
        // Capabilities on the parameter's type come before those on the parameter itself; both are
        // passed to the config-aware analysis before parsing.
        Capability[] capabilitiesList =  Stream.of(
                parameter.getType().getAnnotationsByType(Capability.class),
                parameter.getAnnotationsByType(Capability.class)
        ).flatMap(Stream::of).toArray(Capability[]::new);
        capabilitiesList = ExtensionUtils.analyzeCapabilities(capabilitiesList, core.getConfig());
        return ExtensionUtils.parseCapabilities(capabilitiesList, core.getConfig());
    }

    protected abstract APPLICATION_OBJECT_TYPE createProxy(Class<? extends APPLICATION_OBJECT_TYPE> type, String driverUrl, Map<String, Object> capabilities, CoreAccessor core);

    @Override
    public void afterEach(ExtensionContext context) {
        closeSessions(context);

    }

    protected void closeSessions(ExtensionContext context) {
        ArrayList<Object> registeredProxies = (ArrayList<Object>) context.getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent(TEST_PROXIES_KEY, object -> new ArrayList<>());


        // iterate over a copy so that proxies can be removed from the registered list while closing
        new ArrayList<>(registeredProxies).forEach(proxy -> {
            // Each registered proxy must be a Java proxy whose handler is an
            // ApplicationProxyInvocationHandler wrapping an ApplicationSupport; otherwise the
            // casts throw.
            ApplicationSupport applicationSupport = (ApplicationSupport) ((ApplicationProxyInvocationHandler) Proxy.getInvocationHandler(proxy)).getDelegate();
            applicationSupport.closeSessionAfterTest();
            registeredProxies.remove(proxy);
        });

    }


}
