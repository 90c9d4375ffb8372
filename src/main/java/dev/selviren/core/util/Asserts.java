/*
 * Static checks that throw a plain AssertionError with a formatted message when a condition fails,
 * and return silently otherwise.
 */
package dev.selviren.core.util;

import java.util.Collection;

public final class Asserts {

    private Asserts() {
    }

    public static void assertEquals(long expected, long actual, String what) {
        // Example: assertEquals(3, 2, "rows") fails with "Expected 3 rows but was 2".
        if (expected != actual) throw new AssertionError(String.format("Expected %d %s but was %d", expected, what, actual));
    }

    public static void assertTrue(String message, boolean condition) {
        if (!condition) throw new AssertionError(message);
    }

    public static <T> void assertContains(Collection<T> collection, T item) {
        // Uses the collection's own contains, so the collection's equality rule decides.
        if (!collection.contains(item)) throw new AssertionError(String.format("Expected %s to contain %s", collection, item));
    }

    public static <T> void assertDoesNotContain(Collection<T> collection, T item) {
        if (collection.contains(item)) throw new AssertionError(String.format("Expected %s not to contain %s", collection, item));
    }
}
