/*
 * Provides a Rest Assured application whose requests travel over a remote HTTP agent bound to a
 * session. createProxy wraps a new instance in a dynamic proxy for a caller-supplied interface.
 * startSessionImplementation creates the agent that request later uses, and
 * closeSessionImplementation releases it. withPumpo builds a request specification that ends in
 * PumpoFilter, which calls back into request, and request converts the driver response into an
 * HttpResponse.
 */
package dev.selviren.remote.restassured;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.webdriver.ApplicationProxyInvocationHandler;
import dev.selviren.core.webdriver.ApplicationSupport;
import dev.selviren.remote.http.HttpAgent;
import dev.selviren.remote.http.HttpAgentSupport;
import dev.selviren.remote.http.HttpResponse;

import io.restassured.RestAssured;
import io.restassured.filter.Filter;
import io.restassured.specification.RequestSpecification;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.remote.Response;

public class RestAssuredApplicationSupport extends ApplicationSupport<RestAssuredApplication> implements RestAssuredApplication {

	/**
	 * Unknown properties are ignored, so extra fields in the agent's reply do not make the
	 * conversion fail.
	 */
	private final static ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule()).registerModule(new JodaModule())
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	protected HttpAgentSupport agent;

	public RestAssuredApplicationSupport(CoreAccessor core, String driverUrl,
	                                     Map<String, Object> capabilities) {
		super(core, driverUrl, capabilities);
	}

	@SuppressWarnings({ "unchecked" })
	public static <APPLICATION_OBJECT extends RestAssuredApplication> APPLICATION_OBJECT createProxy(Class<? extends RestAssuredApplication> type, String driverUrl,
	                                                                                                 Map<String, Object> capabilities, CoreAccessor core) {
		String parameterTypeName = type.getSimpleName();
		if (!RestAssuredApplication.class.isAssignableFrom(type))
			throw new IllegalArgumentException(String.format("%s type must extend RestAssuredApplication", parameterTypeName));
		// java.lang.reflect.Proxy can only implement interfaces, so a class type is rejected up
		// front with a clearer message.
		if (!type.isInterface())
			throw new IllegalArgumentException(String.format("%s type must be an interface", parameterTypeName));

		//noinspection ConstantConditions
		return (APPLICATION_OBJECT) Proxy
					.newProxyInstance(HttpAgent.class.getClassLoader(), new Class[] { type }, new ApplicationProxyInvocationHandler<>(type,
								new RestAssuredApplicationSupport(core, driverUrl, capabilities)));
	}

	@Override
	/**
	 * Creates a agent for the given session
	 *
	 * @return an agent
	 */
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
		// The null check lets close run when no session was started or one was already closed.
		// Nulling the field makes a second close a no-op.
		if (agent != null) {
			attemptClosingSession(agent);
			agent = null;
		}
	}

	/**
	 * Creates a request specification with the pumpo filter
	 * @return A new request specification to be used on Rest Assured calls
	 */
	@SuppressWarnings({ "unchecked" })
	public RequestSpecification withPumpo() {
		RequestSpecification requestSpecification = RestAssured.with();
		// Filters stored globally under this key are added before PumpoFilter. A missing entry
		// just leaves them out.
		List<Filter> restAssuredFilters = (List<Filter>) getGlobalStore().get("dev.selviren.restAssuredFilters");
		if (restAssuredFilters != null)
			requestSpecification.filters(restAssuredFilters);
		requestSpecification.filter(new PumpoFilter(this));
		return requestSpecification;
	}

	/**
	 * Handle a request specification generated from the pumpo filter
	 *
	 * @param url     The target URL
	 * @param method  The HTTP method of the request
	 * @param headers The HTTP headers
	 * @param payload The body of the request to be sent
	 * @return The HTTP response as an {@link HttpResponse} object
	 */
	public HttpResponse request(String url, String method, Map<String, String> headers, String payload) {
		// The agent exists only between session start and close, so this check has to come before
		// the agent is used.
		checkSessionStarted();
		Response response = agent.getWebDriverResponse(url, method, headers, null, null, null,
					null, null, null, null, null, payload, false, 60);

		try {
			// The response value is turned into a JSON tree and then bound to HttpResponse. Any
			// failure is rethrown unchecked, with the URL and method given for context.
			return MAPPER.treeToValue(MAPPER.valueToTree(response.getValue()), HttpResponse.class);
		} catch (Exception e) {
			throw new RuntimeException("Exception thrown while parsing the response received by the the remote http agent after sending a request to url "
						+ url + " with method " + method, e);
		}
	}
}
