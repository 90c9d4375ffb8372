/*
 * Per-item fluent overrides: with stores a getter's value, and reset drops it.
 */
package dev.selviren.data;

import java.util.function.Function;

public interface Overridable<DATA extends Overridable<DATA>> {
    <VALUE> DATA with(Function<DATA, VALUE> getter, VALUE value);

    DATA reset(Function<DATA, ?> getter);
}
