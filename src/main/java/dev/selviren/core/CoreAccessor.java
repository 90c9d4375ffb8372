package dev.selviren.core;

import dev.selviren.config.Config;
import dev.selviren.reporting.Reporter;

/**
 * Gives access to the framework's core services: stores, configuration, reporter and logger.
 */
public interface CoreAccessor {

    /**
     * @return the store local to the current test
     */
    Store getLocalStore();

    /**
     * @return the store shared by all tests
     */
    Store getGlobalStore();

    Config getConfig();

    Reporter getReporter();

    Logger getLogger();
}
