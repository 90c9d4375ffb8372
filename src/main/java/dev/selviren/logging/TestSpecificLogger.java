/*
 * Adapts the project's Logger interface to an SLF4J logger named after a given class, passing
 * templates and arguments through unchanged.
 */
package dev.selviren.logging;

import dev.selviren.core.LogLevel;
import dev.selviren.core.Logger;

import org.slf4j.LoggerFactory;

/**
 * A {@link Logger} over the SLF4J logger of a class.
 */
public final class TestSpecificLogger implements Logger {

    private final org.slf4j.Logger logger;

    private TestSpecificLogger(org.slf4j.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(Class<?> type) {
        return new TestSpecificLogger(LoggerFactory.getLogger(type));
    }

    @Override
    public void log(String template, Object... args) {
        // The form without a level always logs at INFO.
        logger.info(template, args);
    }

    @Override
    public void log(LogLevel level, String template, Object... args) {
        // The mapping goes by constant name, so each LogLevel name must also be an SLF4J Level
        // name, or valueOf throws.
        logger.atLevel(org.slf4j.event.Level.valueOf(level.name())).log(template, args);
    }
}
