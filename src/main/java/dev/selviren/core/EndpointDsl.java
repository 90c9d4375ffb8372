package dev.selviren.core;

/**
 * Marks the interfaces through which tests talk to an application.
 */
public interface EndpointDsl {
}
