/*
 * Severity levels that Logger's level-named default methods pass to log.
 */
package dev.selviren.core;

public enum LogLevel {
    TRACE, DEBUG, INFO, WARN, ERROR
}
