/*
 * Supplies two functions that read an InitialHandshakeResponse. The error handler throws when the
 * body's value carries a string error. The success handler builds a W3C session result from a
 * string sessionId and a capabilities map. Both return null when the body does not have their
 * shape.
 */
package dev.selviren.win.winappdriver.patched;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.Dialect;
import org.openqa.selenium.remote.ErrorCodes;
import org.openqa.selenium.remote.ErrorHandler;
import org.openqa.selenium.remote.ProtocolHandshake;
import org.openqa.selenium.remote.Response;

/**
 * Reads a W3C-shaped new-session reply: {@code {"value": {"sessionId", "capabilities"}}} or an error value.
 */
public class W3CHandshakeResponse implements HandshakeResponse {

    @Override
    public Function<InitialHandshakeResponse, ProtocolHandshake.Result> errorHandler() {
        return resp -> {
            Object value = resp.getData().get("value");
            // Only a map value with a string error counts as a failure; anything else yields null.
            if (!(value instanceof Map) || !(((Map<?, ?>) value).get("error") instanceof String)) {
                return null;
            }
            Response response = new Response();
            // Turns the W3C error name into Selenium's numeric status, and the HTTP status is also
            // passed to the lookup.
            response.setStatus(new ErrorCodes().toStatus((String) ((Map<?, ?>) value).get("error"), Optional.of(resp.getStatusCode())));
            response.setValue(value);
            // ErrorHandler throws the exception that matches a failure status, along with the
            // request duration; if it does not throw, null is returned.
            new ErrorHandler(true).throwIfResponseFailed(response, resp.getRequestDuration());
            return null;
        };
    }

    @Override
    public Function<InitialHandshakeResponse, ProtocolHandshake.Result> successHandler() {
        return resp -> {
            Object value = resp.getData().get("value");
            if (!(value instanceof Map)) return null;
            Object sessionId = ((Map<?, ?>) value).get("sessionId");
            Object capabilities = ((Map<?, ?>) value).get("capabilities");
            // Both parts must have the right type, or no result is built.
            if (!(sessionId instanceof String) || !(capabilities instanceof Map)) return null;
            try {
                // the constructor is package-private in Selenium
                Constructor<ProtocolHandshake.Result> constructor = ProtocolHandshake.Result.class
                        .getDeclaredConstructor(Dialect.class, String.class, Map.class);
                constructor.setAccessible(true);
                return constructor.newInstance(Dialect.W3C, sessionId, capabilities);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are rethrown as WebDriverException, so callers see one
                // exception type.
                throw new WebDriverException("Cannot create the handshake result", e);
            }
        };
    }
}
