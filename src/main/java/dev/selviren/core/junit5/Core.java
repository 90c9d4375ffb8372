/*
 * Adapts a JUnit 5 ExtensionContext to CoreAccessor. Each call of get builds a new wrapper, and
 * every getter reads the context afresh, so all state lives in JUnit's stores rather than in the
 * Core object. Stores are wrapped in ContextStore, the configuration comes through ConfigHelper's
 * cache, and the reporter comes from JUnitReporterStorageSupport.
 */
package dev.selviren.core.junit5;

import dev.selviren.config.Config;
import dev.selviren.config.ConfigHelper;
import dev.selviren.core.CoreAccessor;
import dev.selviren.core.Logger;
import dev.selviren.core.PumpoEvents;
import dev.selviren.core.Store;
import dev.selviren.reporting.AggregatingReporter;
import dev.selviren.reporting.Reporter;
import dev.selviren.reporting.junit.JUnitReporterStorageSupport;

import java.util.Optional;
import java.util.function.Function;

import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Core services of a JUnit 5 test: the local store is the test's global-namespace store, the global store the
 * root context's.
 */
public class Core implements CoreAccessor {

    private final ExtensionContext context;
    /**
     * The logger belongs to the Core instance; because get creates a new Core on each call, each
     * call also creates a new PumpoEvents.
     */
    private final Logger logger = new PumpoEvents();

    private Core(ExtensionContext context) {
        this.context = context;
    }

    public static Core get(ExtensionContext context) {
        return new Core(context);
    }

    @Override
    public Store getLocalStore() {
        return new ContextStore(context.getStore(ExtensionContext.Namespace.GLOBAL));
    }

    @Override
    public Store getGlobalStore() {
        return new ContextStore(context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL));
    }

    @Override
    public Config getConfig() {
        return ConfigHelper.getConfig(context);
    }

    @Override
    public Reporter getReporter() {
        // When no reporter is found for the context, a new AggregatingReporter is made on each
        // call, and nothing here stores it in the context.
        return Optional.ofNullable(JUnitReporterStorageSupport.findReporterIn(context)).orElseGet(AggregatingReporter::new);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    private static class ContextStore implements Store {
        private final ExtensionContext.Store store;

        ContextStore(ExtensionContext.Store store) {
            this.store = store;
        }

        @Override
        public Object get(String key) {
            return store.get(key);
        }

        @Override
        public void store(String key, Object value) {
            store.put(key, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getOrCalculate(String key, Function<String, T> fn) {
            // fn::apply adapts the java.util Function to JUnit's own function type; JUnit computes
            // and stores the value only when the key is absent.
            return (T) store.getOrComputeIfAbsent(key, fn::apply);
        }
    }
}
