/*
 * Intercepts Rest Assured requests and, unless the pn5.restassured.direct setting is true, sends
 * them through the support object's remote HTTP call instead of the normal chain. The returned
 * status, headers and body are rebuilt into a Rest Assured Response, so callers get an ordinary
 * response either way.
 */
package dev.selviren.remote.restassured;

import dev.selviren.core.LogLevel;
import dev.selviren.remote.http.HttpResponse;

import io.restassured.builder.ResponseBuilder;
import io.restassured.filter.FilterContext;
import io.restassured.filter.OrderedFilter;
import io.restassured.http.ContentType;
import io.restassured.http.Header;
import io.restassured.http.Headers;
import io.restassured.internal.NameAndValue;
import io.restassured.response.Response;
import io.restassured.specification.FilterableRequestSpecification;
import io.restassured.specification.FilterableResponseSpecification;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class PumpoFilter implements OrderedFilter {
	private RestAssuredApplicationSupport restAssuredApplicationSupport;

	/**
	 * Instantiates a filter that routes rest assured calls through the remote http agent.
	 *
	 * @param restAssuredApplicationSupport
	 *            a support object which knows how to talk to the remote http agent and pass data through it
	 */
	public PumpoFilter(RestAssuredApplicationSupport restAssuredApplicationSupport) {
		this.restAssuredApplicationSupport = restAssuredApplicationSupport;
	}

	@Override
	public Response filter(FilterableRequestSpecification requestSpec, FilterableResponseSpecification responseSpec, FilterContext ctx) {

		// The setting defaults to false, so routing through the remote agent is the normal path.
		// Only an explicit true hands the request on to the next filter.
		boolean issueDirectCall = restAssuredApplicationSupport.getConfig().getOrDefault("pn5.restassured.direct", false);

		if (issueDirectCall) {
			restAssuredApplicationSupport.getLogger().log(LogLevel.INFO,
								"Pumpo 5 is configured to issue Rest Assured calls directly (bypassing pn5 driver)");
			return ctx.next(requestSpec, responseSpec);
		}

		HttpResponse httpResponse = restAssuredApplicationSupport
					.request(requestSpec.getURI(), requestSpec.getMethod(), toMapConverter(requestSpec.getHeaders()), requestSpec.getBody());
		List<Header> headers = httpResponse.headers.entrySet().stream().map(item -> new Header(item.getKey(), item.getValue())).collect(Collectors.toList());
		ResponseBuilder responseBuilder = new ResponseBuilder().setStatusCode(httpResponse.status).setHeaders(new Headers(headers)).setBody(httpResponse.payload);
		// The content type comes from the first header whose lowercased name starts with
		// content-type. Locale.ROOT keeps the lowercasing independent of the default locale.
		headers.stream().filter(header -> header.getName().toLowerCase(Locale.ROOT).startsWith("content-type")).findFirst()
					.ifPresent(header -> responseBuilder.setContentType(ContentType.fromContentType(header.getValue())));
		return responseBuilder.build();
	}

	private Map<String, String> toMapConverter(Iterable<? extends NameAndValue> items) {
		Map<String, String> result = new HashMap<>();
		// Request headers that share a name collapse into one map entry, and the last value wins.
		items.forEach(h -> result.put(h.getName(), h.getValue()));
		return result;
	}

	@Override
	public int getOrder() {
		// Rest Assured runs ordered filters from low to high, so the largest value places this
		// filter after others that may adjust the request. On the remote path it does not call
		// ctx.next, which ends the chain.
		return Integer.MAX_VALUE;
	}
}
