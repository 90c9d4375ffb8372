/*
 * Two-valued choice, STOP or CONTINUE, with no behaviour of its own here.
 */
package dev.selviren.reporting;

public enum FailureMode {

    STOP,

    CONTINUE
}
