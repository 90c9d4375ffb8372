/*
 * Turns @Capability annotations and configuration into the nested capability maps used to open
 * WebDriver sessions. getDeviceDescriptors drives the flow. For each device annotation on a
 * parameter, it gathers the capabilities and uses analyzeCapabilities to drop those whose config
 * condition fails. parseCapabilities then groups the rest and converts each value with convert,
 * and computeDefaults fills in framework defaults. The result is paired with a description and the
 * url from getDriverUrl. addAdditionalCapabilities deep-merges two such maps.
 */
package dev.selviren.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.selviren.config.Config;
import dev.selviren.core.webdriver.Capability;
import dev.selviren.core.webdriver.ValueType;
import dev.selviren.core.webdriver.WebDriverClientExtension;
import dev.selviren.core.webdriver.WebDriverUrl;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Parameter;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Triple;
import org.junit.jupiter.api.extension.ExtensionContext;

public final class ExtensionUtils {

    /**
     * One mapper for all OBJECT capability values; it is used only to read, which ObjectMapper
     * supports across threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ExtensionUtils() {
    }

    /**
     * @return the url of {@link WebDriverUrl} on the element, then on a parameter's type, then config
     * {@code webdriver.url}; null when none
     */
    public static String getDriverUrl(AnnotatedElement element, Config config) {
        WebDriverUrl annotation = element.getAnnotation(WebDriverUrl.class);
        // The parameter's own annotation wins; its declared type is checked only when the
        // parameter has none, and other kinds of elements go straight to the config.
        if (annotation == null && element instanceof Parameter) {
            annotation = ((Parameter) element).getType().getAnnotation(WebDriverUrl.class);
        }
        // Null when there is no annotation and no webdriver.url key, since Config.get returns null
        // for absent keys.
        return annotation != null ? annotation.value() : config.get("webdriver.url");
    }

    /**
     * @return the capabilities without a condition, or whose condition {@code whenParameter = hasValue} holds in config
     */
    public static Capability[] analyzeCapabilities(Capability[] capabilities, Config config) {
        // A capability with an empty whenParameter always passes; otherwise the config value must
        // equal hasValue exactly, so an absent key drops it. Example: whenParameter "browser" and
        // hasValue "chrome" keep it only when browser=chrome. Values from the properties file are
        // trimmed by Config.load, but system properties are not.
        return Arrays.stream(capabilities)
                .filter(c -> c.whenParameter().isEmpty() || Objects.equals(config.get(c.whenParameter()), c.hasValue()))
                .toArray(Capability[]::new);
    }

    public static Map<String, Object> parseCapabilities(Capability[] capabilities, Config config) {
        return Arrays.stream(capabilities).collect(toCapabilitiesMap(config));
    }

    public static Collector<Capability, ?, Map<String, Object>> toCapabilitiesMap(Config config) {
        // Each capability is put under its key into the map that ensureCapabilitiesGroup returns
        // for its group, in stream order, so with a Map's put a later duplicate replaces an
        // earlier one. A null value from convert is still put. The combiner runs only for parallel
        // streams and merges right into left, so right wins.
        return Collector.of(HashMap::new,
                (map, c) -> WebDriverClientExtension.ensureCapabilitiesGroup(map, c.group()).put(c.key(), convert(c, config)),
                (left, right) -> {
                    addAdditionalCapabilities(left, right);
                    return left;
                });
    }

    private static Object convert(Capability capability, Config config) {
        String type = capability.type().name();
        String value = capability.value();
        // For *_PROPERTY types the value names a config key, whose value is read instead, and the
        // suffix is cut so the rest picks the conversion. Example: a type INTEGER_PROPERTY with
        // value grid.port and config grid.port=4444 becomes Integer 4444. ValueType.valueOf throws
        // IllegalArgumentException when the cut name is no constant.
        if (type.endsWith("_PROPERTY")) {
            value = config.get(value);
            type = type.substring(0, type.length() - "_PROPERTY".length());
        }
        // A missing config key, or a null value, yields a null capability, which the collector
        // still puts into the map.
        if (value == null) return null;
        switch (ValueType.valueOf(type)) {
            case INTEGER:
                // Numbers, booleans and dates are trimmed first. A non-numeric text throws
                // NumberFormatException, BOOLEAN is false for anything but "true" ignoring case,
                // and DATE needs an ISO-8601 instant or Instant.parse throws
                // DateTimeParseException.
                return Integer.valueOf(value.trim());
            case FLOAT:
                return Float.valueOf(value.trim());
            case BOOLEAN:
                return Boolean.valueOf(value.trim());
            case DATE:
                return Date.from(Instant.parse(value.trim()));
            case OBJECT:
                try {
                    // The JSON is parsed untrimmed into maps, lists and scalars; a parse error is
                    // rethrown naming the capability key.
                    return MAPPER.readValue(value, Object.class);
                } catch (JsonProcessingException e) {
                    throw new IllegalArgumentException("Capability " + capability.key() + " is not valid JSON", e);
                }
            default:
                // Any other type returns the text as it is, untrimmed.
                return value;
        }
    }

    /**
     * Adds the additional capabilities, which win over the existing ones; nested maps are merged.
     */
    @SuppressWarnings("unchecked")
    public static void addAdditionalCapabilities(Map<String, Object> capabilities, Map<String, Object> additional) {
        additional.forEach((key, value) -> {
            Object existing = capabilities.get(key);
            // Recursion happens only when both sides are maps, and it mutates the existing nested
            // map in place, so that map must be mutable. Otherwise the additional value replaces
            // the old one, even null or a map over a scalar. Example: {a:{x:1,y:2}} plus
            // {a:{y:3},b:4} gives {a:{x:1,y:3},b:4}.
            if (existing instanceof Map && value instanceof Map) {
                addAdditionalCapabilities((Map<String, Object>) existing, (Map<String, Object>) value);
            } else {
                capabilities.put(key, value);
            }
        });
    }

    /**
     * Puts in, where absent, the framework's capabilities that the agents read with a default.
     */
    public static void computeDefaults(Map<String, Object> capabilities) {
        // putIfAbsent keeps any value already parsed, but on a HashMap it also fills a key mapped
        // to null, such as one from a missing *_PROPERTY key.
        capabilities.putIfAbsent("pn5:selenide:reportsFolderEnabled", true);
        capabilities.putIfAbsent("pn5:retry-session", 2);
    }

    /**
     * @return for each annotation of the given type on the parameter: its description, the driver url and its
     * capabilities (with the type's and the parameter's when inherited)
     */
    public static <A extends Annotation> Stream<Triple<String, String, Map<String, Object>>> getDeviceDescriptors(
            Parameter parameter, Class<A> annotationType, Function<A, String> description,
            Function<A, Capability[]> capabilities, Predicate<A> inheritCapabilities, Config config) {
        // Resolved once, eagerly, and shared by all descriptors of this parameter.
        String driverUrl = getDriverUrl(parameter, config);
        // The stream is lazy: each annotation's capabilities are read, filtered against config and
        // parsed only when the caller consumes that element.
        return Arrays.stream(parameter.getAnnotationsByType(annotationType)).map(annotation -> {
            // With inheritance, the parameter type's @Capability come first, then the parameter's,
            // then the annotation's own, so under the collector's put order the annotation's own
            // win on equal group and key.
            Stream<Capability> inherited = inheritCapabilities.test(annotation)
                    ? Stream.concat(Arrays.stream(parameter.getType().getAnnotationsByType(Capability.class)),
                    Arrays.stream(parameter.getAnnotationsByType(Capability.class)))
                    : Stream.empty();
            Capability[] all = Stream.concat(inherited, Arrays.stream(capabilities.apply(annotation))).toArray(Capability[]::new);
            Map<String, Object> parsed = parseCapabilities(analyzeCapabilities(all, config), config);
            // Defaults go in after parsing, and only at the top level of the map.
            computeDefaults(parsed);
            String name = description.apply(annotation);
            // An empty description falls back to the top-level browserName entry, or to "" when it
            // is absent or null; for example, description "" with browserName "chrome" gives
            // "chrome".
            return Triple.of(name.isEmpty() ? Objects.toString(parsed.get("browserName"), "") : name, driverUrl, parsed);
        });
    }

    /**
     * @return the folder name of the current test's reports: {@code <test class>#<test method>}
     */
    public static String getReportFolder(ExtensionContext context) {
        // getRequiredTestClass and getRequiredTestMethod throw JUnit's
        // PreconditionViolationException in a context without a test method, such as a class-level
        // one.
        return context.getRequiredTestClass().getName() + "#" + context.getRequiredTestMethod().getName();
    }
}
