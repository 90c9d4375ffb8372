/*
 * Each level-named default method forwards to log(LogLevel, template, args) with its own level, so
 * an implementation has only the two abstract log methods to supply; the variant without a level
 * leaves the choice of level to the implementation.
 */
package dev.selviren.core;

/**
 * The framework's logger; templates use SLF4J's {@code {}} placeholders.
 */
public interface Logger {

    void log(String template, Object... args);

    void log(LogLevel level, String template, Object... args);

    default void trace(String template, Object... args) {
        log(LogLevel.TRACE, template, args);
    }

    default void debug(String template, Object... args) {
        log(LogLevel.DEBUG, template, args);
    }

    default void info(String template, Object... args) {
        log(LogLevel.INFO, template, args);
    }

    default void warn(String template, Object... args) {
        log(LogLevel.WARN, template, args);
    }

    default void error(String template, Object... args) {
        log(LogLevel.ERROR, template, args);
    }
}
