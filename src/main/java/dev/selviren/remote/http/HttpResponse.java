package dev.selviren.remote.http;

import java.util.Map;

/**
 * An HTTP response as the farm returns it.
 */
public class HttpResponse {
	public int status;
	public Map<String, String> headers;
	public String payload;
}
