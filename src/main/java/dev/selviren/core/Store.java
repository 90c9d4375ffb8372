package dev.selviren.core;

import java.util.function.Function;

/**
 * A key-value store.
 */
public interface Store {

    Object get(String key);

    void store(String key, Object value);

    /**
     * Returns the value stored under the key, computing and storing it with the function when absent.
     */
    <T> T getOrCalculate(String key, Function<String, T> fn);
}
