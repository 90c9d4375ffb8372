package dev.selviren.win.winappdriver.patched;

import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.codec.AbstractHttpResponseCodec;

/**
 * Decodes WinAppDriver's JSON-wire replies ({@code {"sessionId", "status", "value"}}), so that a non-zero status
 * reaches the error handler as the matching exception.
 */
public class JsonHttpResponseCodec extends AbstractHttpResponseCodec {

    @Override
    protected Object getValueToEncode(Response response) {
        return response;
    }

    @Override
    protected Response reconstructValue(Response response) {
        return response;
    }
}
