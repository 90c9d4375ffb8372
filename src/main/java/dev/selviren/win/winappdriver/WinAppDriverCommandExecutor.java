/*
 * Command executor that takes over new-session creation and otherwise defers to the Appium
 * executor. A new session goes through the custom handshake, which adds a User-Agent and a fresh
 * idempotency key to each request. The session must come back in the W3C dialect; the executor
 * then sets its command and response codecs and re-registers the additional commands. Other
 * commands run unchanged. Failures are either rethrown unchanged if unchecked or wrapped in
 * WebDriverException.
 */
package dev.selviren.win.winappdriver;

import com.google.common.base.Throwables;

import dev.selviren.win.winappdriver.patched.JsonHttpResponseCodec;

import io.appium.java_client.remote.AppiumCommandExecutor;
import io.appium.java_client.remote.AppiumW3CHttpCommandCodec;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.Command;
import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.Dialect;
import org.openqa.selenium.remote.ProtocolHandshake;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.codec.w3c.W3CHttpCommandCodec;

public class WinAppDriverCommandExecutor extends AppiumCommandExecutor {
    /**
     * Header that carries a new random lowercase UUID on every session request.
     */
    private static final String IDEMPOTENCY_KEY_HEADER = "X-Idempotency-Key";

    public WinAppDriverCommandExecutor(Map<String, CommandInfo> additionalCommands, URL addressOfRemoteServer) {
        super(additionalCommands, addressOfRemoteServer);
    }

    @Override
    public Response execute(Command command) throws WebDriverException {
        try {
            // Only newSession is intercepted; all other commands use the codecs that createSession
            // set up.
            return "newSession".equals(command.getName()) ? createSession(command) : super.execute(command);
        } catch (Throwable t) {
            Throwable rootCause = Throwables.getRootCause(t);
            // A refused connection anywhere in the cause chain is rethrown with just the root
            // message and cause, dropping the wrapping layers.
            if (rootCause instanceof ConnectException && rootCause.getMessage().contains("Connection refused")) {
                throw new WebDriverException(rootCause.getMessage(), rootCause);
            }
            // Other unchecked failures pass through unchanged, and checked ones are wrapped.
            Throwables.throwIfUnchecked(t);
            throw new WebDriverException(t);
        }
    }

    private Response createSession(Command command) throws IOException {
        // A codec is set only after a successful session, so a second newSession on the same
        // executor is refused.
        if (getCommandCodec() != null) {
            throw new SessionNotCreatedException("Session already exists");
        }
        ProtocolHandshake.Result result = new WinAppDriverProtocolHandshake().createSession(getClient().with(
            handler -> req -> {
                // Inject user-agent and idempotency key headers
                String originalUA = req.getHeader("User-Agent");
                if (originalUA == null) {
                    // With no User-Agent present, a Java client marker with a fixed version is
                    // used; otherwise an Appium client marker is appended to the existing value.
                    originalUA = String.format("Java-Client/%s", "10.0.0");
                } else {
                    originalUA = originalUA + String.format(" AppiumJavaClient/%s", "10.0.0");
                }
                req.setHeader("User-Agent", originalUA);
                req.setHeader(IDEMPOTENCY_KEY_HEADER, UUID.randomUUID().toString().toLowerCase());
                return handler.execute(req);
            }
        ), command);
        Dialect dialect = result.getDialect();
        if (!(dialect.getCommandCodec() instanceof W3CHttpCommandCodec)) {
            throw new SessionNotCreatedException(
                "Only W3C sessions are supported. Please make sure your server is up to date.");
        }
        // The codec must be set before refreshAdditionalCommands, which registers the extra
        // commands on it.
        setCommandCodec(new AppiumW3CHttpCommandCodec());
        refreshAdditionalCommands();
        // Replies to later commands are decoded by the patched JSON response codec.
        setResponseCodec(new JsonHttpResponseCodec());
        return result.createResponse();
    }
}
