/*
 * Implements the HTTP application behind a dynamic proxy: createProxy checks the requested
 * interface and wraps a new instance in the shared invocation handler. Starting a session creates
 * an HttpAgentSupport from the logger, config, capabilities and driver URL. Closing the session
 * tries to close the agent's own session and then drops the agent. request needs a started session
 * and sends its call through the agent.
 */
package dev.selviren.remote.http;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.webdriver.ApplicationProxyInvocationHandler;
import dev.selviren.core.webdriver.ApplicationSupport;

import java.lang.reflect.Proxy;
import java.util.Map;

public class HttpApplicationSupport extends ApplicationSupport<HttpApplication> implements HttpApplication {

	/**
	 * Fields in the farm's reply that HttpResponse lacks are ignored, so the conversion does not
	 * fail on them.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	protected HttpAgentSupport agent;

	public HttpApplicationSupport(CoreAccessor core, String driverUrl, Map<String, Object> capabilities) {
		super(core, driverUrl, capabilities);
	}

	@SuppressWarnings("unchecked")
	public static <APPLICATION_OBJECT extends HttpApplication> APPLICATION_OBJECT createProxy(
			Class<? extends HttpApplication> type, String driverUrl, Map<String, Object> capabilities,
			CoreAccessor core) {
		String parameterTypeName = type.getSimpleName();
		if (!HttpApplication.class.isAssignableFrom(type)) {
			throw new IllegalArgumentException(String.format("%s type must extend HttpApplication", parameterTypeName));
		}
		if (!type.isInterface()) {
			throw new IllegalArgumentException(String.format("%s type must be an interface", parameterTypeName));
		}
		// The proxy implements only the given interface, and its class loader is the one that
		// loaded HttpAgent.
		return (APPLICATION_OBJECT) Proxy.newProxyInstance(HttpAgent.class.getClassLoader(), new Class[] { type },
				new ApplicationProxyInvocationHandler<>(type, new HttpApplicationSupport(core, driverUrl, capabilities)));
	}

	@Override
	public HttpAgentSupport newAgent() {
		return new HttpAgentSupport(getLogger(), getConfig(), capabilities, driverUrl);
	}

	@Override
	public HttpAgentSupport agent() {
		return agent;
	}

	@Override
	protected void startSessionImplementation() {
		agent = newAgent();
	}

	@Override
	protected void closeSessionImplementation() {
		if (agent != null) {
			attemptClosingSession(agent);
			// Clearing the field lets a later start create a fresh agent.
			agent = null;
		}
	}

	@Override
	public HttpResponse request(String url, String method, Map<String, String> headers, String payload) {
		checkSessionStarted();
		// The nulls leave query, content type, accept, cookies, credentials, proxy and certificate
		// unset. The false means redirects are not followed, and the timeout is 60 seconds. Only
		// the reply's value, holding status, headers and payload, is kept.
		Object value = agent.getWebDriverResponse(url, method, headers, null, null, null, null, null, null, null,
				null, payload, false, 60).getValue();
		return MAPPER.convertValue(value, HttpResponse.class);
	}
}
