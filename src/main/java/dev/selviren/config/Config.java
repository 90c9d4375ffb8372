package dev.selviren.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * The framework's configuration: the classpath resource {@code selviren.properties}, with Java system properties
 * over it. A view created with a prefix answers {@code prefix + "." + key} first, then {@code key}.
 */
public class Config {

    public static final String RESOURCE = "selviren.properties";
    private static Config loaded;

    private final Config parent;
    private final String prefix;
    private final Map<String, String> values;

    public Config(Map<String, String> values) {
        this.parent = null;
        this.prefix = null;
        this.values = values;
    }

    public Config(Config parent, String prefix) {
        this.parent = parent;
        this.prefix = prefix;
        this.values = null;
    }

    /**
     * @return the configuration loaded once from {@value #RESOURCE}
     */
    public static synchronized Config load() {
        if (loaded == null) {
            Properties properties = new Properties();
            try (InputStream in = Config.class.getClassLoader().getResourceAsStream(RESOURCE)) {
                if (in != null) properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Map<String, String> values = new HashMap<>();
            properties.stringPropertyNames().forEach(k -> values.put(k, properties.getProperty(k).trim()));
            loaded = new Config(values);
        }
        return loaded;
    }

    /**
     * @return the value of the key, or null when absent
     */
    public String get(String key) {
        if (parent == null) return System.getProperty(key, values.get(key));
        String value = prefix == null || prefix.isEmpty() ? null : parent.get(prefix + "." + key);
        return value != null ? value : parent.get(key);
    }

    /**
     * @return the value of the key converted to the default's type, or the default when absent
     */
    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(String key, T defaultValue) {
        String value = get(key);
        if (value == null) return defaultValue;
        return defaultValue == null ? (T) value : (T) ConvertUtils.convert(value, defaultValue.getClass());
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(get(key));
    }

    public boolean containsKey(String key) {
        return get(key) != null;
    }
}
