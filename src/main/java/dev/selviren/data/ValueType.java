/*
 * Whether a Value annotation's text is literal or a configuration key.
 */
package dev.selviren.data;

public enum ValueType {
    LITERAL, CONFIG_KEY
}
