package dev.selviren.remote.http;

import dev.selviren.config.Config;
import dev.selviren.core.Logger;
import dev.selviren.core.webdriver.AbstractRemoteDriverAgent;

import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.http.HttpMethod;

/**
 * Sends HTTP requests through the farm, which sends them on from where it stands.
 */
public class HttpAgentSupport extends AbstractRemoteDriverAgent implements HttpAgent {

	private static final String REQUEST = "http_request";
	private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS =
			Map.of(REQUEST, new CommandInfo("/session/:sessionId/pn5-http/request", HttpMethod.POST));

	public HttpAgentSupport(Logger logger, Config config, Map<String, Object> capabilities, String farmUrl) {
		super(logger, config, capabilities, farmUrl);
	}

	@Override
	protected Map<String, CommandInfo> getAdditionalCommands() {
		return ADDITIONAL_COMMANDS;
	}

	/**
	 * Has the farm send a request; of the optional parts (null or false = unset) only those set are sent, under
	 * their parameter names.
	 *
	 * @return the farm's reply, whose value is {@code {"status","headers","payload"}}
	 */
	public Response getWebDriverResponse(String url, String method, Map<String, String> headers,
			String query, String contentType, String accept, String cookies, String user, String password,
			String proxy, String certificate, String payload, boolean followRedirects, int timeoutSeconds) {
		Map<String, Object> params = new HashMap<>();
		params.put("url", url);
		params.put("method", method);
		params.put("timeout", timeoutSeconds);
		String[] names = { "query", "contentType", "accept", "cookies", "user", "password", "proxy", "certificate",
				"payload" };
		Object[] values = { query, contentType, accept, cookies, user, password, proxy, certificate, payload };
		for (int i = 0; i < names.length; i++) {
			if (values[i] != null) {
				params.put(names[i], values[i]);
			}
		}
		if (headers != null) {
			params.put("headers", headers);
		}
		if (followRedirects) {
			params.put("followRedirects", true);
		}
		logger.debug("HTTP {} {} through the farm", method, url);
		return driver.execute(REQUEST, params);
	}
}
