package dev.selviren.core;

/**
 * The framework's event logger.
 */
public class PumpoEvents extends LoggerWrapper {
}
