/*
 * Exposes the items of a provider, or a single item, as a Stream.
 */
package dev.selviren.data;

import java.util.stream.Stream;

public interface StreamProvider<DATA> extends DataProviderMixin {
    Stream<DATA> stream();
}
