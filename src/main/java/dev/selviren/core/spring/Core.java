/*
 * Holds its state per instance instead of in a test context: two separate ConcurrentHashMap-backed
 * stores for the local and global sides, one logger and one AggregatingReporter, the same objects
 * on every call. The configuration is Config.load(), which is cached for the whole JVM. Nothing
 * ties the local store to a test, so everything using the same Core shares it.
 */
package dev.selviren.core.spring;

import dev.selviren.config.Config;
import dev.selviren.core.CoreAccessor;
import dev.selviren.core.Logger;
import dev.selviren.core.PumpoEvents;
import dev.selviren.core.Store;
import dev.selviren.reporting.AggregatingReporter;
import dev.selviren.reporting.Reporter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Core services outside JUnit: the loaded configuration, map-backed stores and a reporter that does nothing.
 */
public class Core implements CoreAccessor {

    private final Store localStore = new MapStore();
    private final Store globalStore = new MapStore();
    private final Logger logger = new PumpoEvents();
    private final Reporter reporter = new AggregatingReporter();

    @Override
    public Store getLocalStore() {
        return localStore;
    }

    @Override
    public Store getGlobalStore() {
        return globalStore;
    }

    @Override
    public Config getConfig() {
        return Config.load();
    }

    @Override
    public Reporter getReporter() {
        return reporter;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    private static class MapStore implements Store {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public Object get(String key) {
            return values.get(key);
        }

        @Override
        public void store(String key, Object value) {
            // ConcurrentHashMap rejects null keys and values, so storing null here throws
            // NullPointerException.
            values.put(key, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getOrCalculate(String key, Function<String, T> fn) {
            // computeIfAbsent stores only a non-null result; a null result is returned but not
            // kept, so fn runs again on the next call. The computation runs atomically per key.
            return (T) values.computeIfAbsent(key, fn);
        }
    }
}
