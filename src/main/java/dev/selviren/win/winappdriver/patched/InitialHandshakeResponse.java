/*
 * Immutable record of a new-session reply: how long the request took in milliseconds, its HTTP
 * status, and its decoded JSON body, which the W3C handshake handlers read.
 */
package dev.selviren.win.winappdriver.patched;

import java.util.Map;

/**
 * The reply to a new-session request, as the handshake responses read it.
 */
public class InitialHandshakeResponse {

    private final long requestMillis;
    private final int httpStatus;
    private final Map<?, ?> data;

    public InitialHandshakeResponse(long requestMillis, int httpStatus, Map<?, ?> data) {
        this.requestMillis = requestMillis;
        this.httpStatus = httpStatus;
        this.data = data;
    }

    public long getRequestDuration() {
        return requestMillis;
    }

    public int getStatusCode() {
        return httpStatus;
    }

    /**
     * The map is returned as stored, not copied.
     */
    public Map<?, ?> getData() {
        return data;
    }
}
