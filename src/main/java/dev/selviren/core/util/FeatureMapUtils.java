package dev.selviren.core.util;

import java.util.Map;

public final class FeatureMapUtils {

    private FeatureMapUtils() {
    }

    /**
     * @return the key's value as an int (a Number or numeric text), or the default when absent
     */
    public static int getInt(Map<String, ?> map, String key, int defaultValue) {
        Object value = map.get(key);
        if (value instanceof Number) return ((Number) value).intValue();
        return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
    }
}
