package dev.selviren.core;

/**
 * Strategy used to locate an element by its selector.
 */
public enum Lookup {
    DEFAULT, ID, NAME, XPATH, CLASS_NAME;

    /**
     * @return the constant with the given name (case-insensitive), or null when there is none
     */
    public static Lookup get(String name) {
        for (Lookup lookup : values()) {
            if (lookup.name().equalsIgnoreCase(name)) return lookup;
        }
        return null;
    }
}
