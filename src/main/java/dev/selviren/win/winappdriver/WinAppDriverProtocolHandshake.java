/*
 * Performs the new-session handshake. It serialises the session payload through the parent's
 * private JSON writer and buffers it in memory or a temporary file. It then posts the payload to
 * /session and turns the reply into a session result or a SessionNotCreatedException. A reply with
 * a top-level sessionId beside a value map is rewritten into the W3C shape before the W3C response
 * function reads it. The second overload returns failures as Either values; the first throws only
 * when payload writing fails.
 */
package dev.selviren.win.winappdriver;

import com.google.common.io.CountingOutputStream;
import com.google.common.io.FileBackedOutputStream;

import dev.selviren.win.winappdriver.patched.InitialHandshakeResponse;
import dev.selviren.win.winappdriver.patched.W3CHandshakeResponse;

import io.appium.java_client.remote.AppiumProtocolHandshake;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.internal.Either;
import org.openqa.selenium.json.Json;
import org.openqa.selenium.json.JsonException;
import org.openqa.selenium.remote.NewSessionPayload;
import org.openqa.selenium.remote.ProtocolHandshake;
import org.openqa.selenium.remote.http.Contents;
import org.openqa.selenium.remote.http.HttpHandler;
import org.openqa.selenium.remote.http.HttpMethod;
import org.openqa.selenium.remote.http.HttpRequest;
import org.openqa.selenium.remote.http.HttpResponse;

public class WinAppDriverProtocolHandshake extends AppiumProtocolHandshake {

    public Either<SessionNotCreatedException, ProtocolHandshake.Result> createSession(HttpHandler client, NewSessionPayload payload) throws IOException {
        // Select the lowest value, in case we're sending a LOT of data
        int threshold = (int) Math.min(Runtime.getRuntime().freeMemory() / 10, Integer.MAX_VALUE);

        // The second argument resets the buffer on finalization; the finally block also resets it,
        // so the body can be read only during this call.
        FileBackedOutputStream os = new FileBackedOutputStream(threshold, true);
        try (
                CountingOutputStream counter = new CountingOutputStream(os);
                Writer writer = new OutputStreamWriter(counter, StandardCharsets.UTF_8)) {
            try {
                // The JSON writer is private in AppiumProtocolHandshake, so it is reached by
                // reflection; any reflective failure becomes a RuntimeException and no request is
                // sent.
                Method method = AppiumProtocolHandshake.class.getDeclaredMethod("writeJsonPayload", NewSessionPayload.class, Appendable.class);
                method.setAccessible(true);
                method.invoke(this, payload, writer);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }

            // Each call opens a new stream over the buffered bytes, so the HTTP client can read
            // the body more than once.
            Supplier<InputStream> contents = () -> {
                try {
                    return os.asByteSource().openBufferedStream();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            };

            try {
                ProtocolHandshake.class.getDeclaredMethod("createSession", HttpHandler.class, Supplier.class, long.class);

                // The byte count from the counting stream becomes the Content-Length header.
                return createSession(client, contents, counter.getCount());
            } catch (NoSuchMethodException e) {
                throw new WebDriverException(e);
            }
        } finally {
            // Drops the buffer and any temporary file even when the request fails.
            os.reset();
        }
    }

    public Either<SessionNotCreatedException, ProtocolHandshake.Result> createSession(HttpHandler client, Supplier<InputStream> contentSupplier, long size) {
        HttpRequest request = new HttpRequest(HttpMethod.POST, "/session");

        // Times only the HTTP round trip; the elapsed value is stored in the initial response.
        long start = System.currentTimeMillis();

        request.setHeader("Content-Length", String.valueOf(size));
        request.setHeader("Content-Type", "application/json; charset=utf-8");
        request.setContent(contentSupplier);

        HttpResponse response = client.execute(request);

        long time = System.currentTimeMillis() - start;

        Map<?, ?> blob;
        try {
            // A body that is not JSON yields a left result quoting the raw body instead of an
            // exception.
            blob = new Json().toType(Contents.string(response), Map.class);
        } catch (JsonException e) {
            return Either.left(new SessionNotCreatedException(
                    "Unable to parse remote response: " + Contents.string(response), e));
        }

        // Wrap the returned capabilities and sessionId into the W3C response shape
        if (blob.containsKey("value") && blob.get("value") instanceof Map &&
                blob.containsKey("sessionId")) {
            // Example: {sessionId: s1, value: {platformName: Windows}} becomes {sessionId: s1,
            // value: {capabilities: {platformName: Windows}, sessionId: s1}}. A reply without a
            // top-level sessionId is left as it is.
            Map<String, Object> m = (Map<String, Object>) blob;
            Map caps = (Map) m.get("value");
            Map<String, Object> value = new HashMap<>();
            m.put("value", value);
            value.put("capabilities", caps);
            value.put("sessionId", m.get("sessionId"));
        }

        InitialHandshakeResponse initialResponse = new InitialHandshakeResponse(time, response.getStatus(), blob);
        // Any status other than 200 fails. The message is value.message when value is a map,
        // otherwise value rendered as JSON; for example, status 500 with value {message: boom}
        // gives "Response code 500. Message: boom".
        if (initialResponse.getStatusCode() != 200) {
            Object rawResponseValue = initialResponse.getData().get("value");
            String responseMessage = rawResponseValue instanceof Map ? String.valueOf(((Map<?, ?>) rawResponseValue).get("message")) : new Json().toJson(rawResponseValue);
            return Either.left(new SessionNotCreatedException(
                    String.format(
                            "Response code %s. Message: %s",
                            initialResponse.getStatusCode(), responseMessage)));
        }
        // Only the W3C response function is tried; a null result means the reply did not match and
        // yields a left result quoting the raw payload.
        return Stream.of(new W3CHandshakeResponse().getResponseFunction())
                .map(func -> func.apply(initialResponse))
                .filter(Objects::nonNull)
                .findFirst()
                .map(Either::<SessionNotCreatedException, ProtocolHandshake.Result>right)
                .orElseGet(() -> Either.left(new SessionNotCreatedException(
                        String.format(
                                "Handshake response does not match any supported protocol. Response payload: %s",
                                Contents.string(response)))));
    }
}
