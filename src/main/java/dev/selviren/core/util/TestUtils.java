package dev.selviren.core.util;

public final class TestUtils {

    private TestUtils() {
    }

    /**
     * Sleeps the given milliseconds; an interrupt is restored and rethrown unchecked.
     */
    public static void threadSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
