package dev.selviren.core;

/**
 * Starts and closes the session of an application.
 *
 * @param <APP> the application type
 */
public interface SessionManager<APP> {

    APP startSession();

    APP closeSession();
}
