/*
 * Fluent provider of DATA items, where with and reset set or clear one property on every item.
 */
package dev.selviren.data;

import java.util.function.Function;

public interface DataProvider<DATA, PROVIDER extends DataProvider<DATA, PROVIDER>> {
    <VALUE> PROVIDER with(Function<DATA, VALUE> getter, VALUE value);

    PROVIDER reset(Function<DATA, ?> getter);
}
