package dev.selviren.remote.http;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.EndpointDsl;
import dev.selviren.core.SessionManager;

import java.util.Map;

public interface HttpApplication extends EndpointDsl, CoreAccessor, SessionManager<HttpApplication> {

	/**
	 * Sends a request through the farm.
	 *
	 * @param headers the request headers, or null
	 * @param payload the request body, or null
	 * @return the response the farm got
	 */
	HttpResponse request(String url, String method, Map<String, String> headers, String payload);
}
