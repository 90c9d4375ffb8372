/*
 * Produces a value for a getter that has no stored value.
 */
package dev.selviren.data;

public interface ValueGenerator<VALUE> {
    VALUE generate();
}
