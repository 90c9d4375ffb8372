/*
 * Retries a supplier while it fails with an exception whose cause chain holds one of the listed
 * types, sleeping a fixed interval between tries. invokeWithRetry applies this to a JAX-RS
 * invocation with the connect, timeout and unknown-host network errors.
 */
package dev.selviren.core.util;

import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.Response;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

public final class RetryUtils {

    public static final Collection<Class<? extends Throwable>> NETWORK_EXCEPTIONS = List.of(
            ConnectException.class, SocketTimeoutException.class, UnknownHostException.class);

    private RetryUtils() {
    }

    public static Response invokeWithRetry(int maxTries, Duration interval, Invocation invocation) {
        return retry(maxTries, interval, invocation::invoke, NETWORK_EXCEPTIONS);
    }

    /**
     * Calls the supplier up to maxTries times while it throws one of the given exceptions (or one caused by them).
     */
    public static <T> T retry(int maxTries, Duration interval, Supplier<T> supplier,
                              Collection<Class<? extends Throwable>> retryOn) {
        // Only RuntimeException is caught, so Errors propagate at once. With maxTries 3, tries 1
        // and 2 may sleep and retry, and try 3 rethrows; a maxTries of 0 or 1 means a single try.
        // The last exception is thrown unchanged.
        for (int attempt = 1; ; attempt++) {
            try {
                return supplier.get();
            } catch (RuntimeException e) {
                if (attempt >= maxTries || !isCausedBy(e, retryOn)) throw e;
                TestUtils.threadSleep(interval.toMillis());
            }
        }
    }

    private static boolean isCausedBy(Throwable e, Collection<Class<? extends Throwable>> types) {
        // Walks getCause, so a RuntimeException whose cause is a ConnectException still counts as
        // retryable.
        for (Throwable t = e; t != null; t = t.getCause()) {
            Throwable current = t;
            if (types.stream().anyMatch(type -> type.isInstance(current))) return true;
        }
        return false;
    }
}
