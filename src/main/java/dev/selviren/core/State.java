/*
 * Enumerates the two element states, VISIBLE and ABSENT.
 */
package dev.selviren.core;

public enum State {
    VISIBLE, ABSENT
}
