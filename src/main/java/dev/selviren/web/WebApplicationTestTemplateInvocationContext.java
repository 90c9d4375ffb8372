/*
 * Describes one run of a multi-Browser test template: its display name and the resolver that
 * injects a WebApplication built for that run's driver URL and capabilities.
 */
package dev.selviren.web;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.extension.Extension;
import org.junit.jupiter.api.extension.TestTemplateInvocationContext;

public class WebApplicationTestTemplateInvocationContext implements TestTemplateInvocationContext {

	private final String description;
	private final Method testMethod;
	private final String driverUrl;
	private final Map<String, Object> capabilities;

	public WebApplicationTestTemplateInvocationContext(String description, String driverUrl, Map<String, Object> capabilities, Method testMethod) {
		this.description = description;
		this.driverUrl = driverUrl;
		this.testMethod = testMethod;
		this.capabilities = capabilities;
	}

	@Override
	public String getDisplayName(int invocationIndex) {
		// A blank description shows as "invocation"; for example, index 2 gives "(2) invocation".
		return String.format("(%d) %s", invocationIndex, StringUtils.isBlank(description) ? "invocation" : description);
	}

	@Override
	public List<Extension> getAdditionalExtensions() {
		// Null capabilities add no resolver, leaving the parameter to other extensions.
		return capabilities == null ? Collections.emptyList() : Collections.singletonList(new WebApplicationTestTemplateParameterResolver(driverUrl, capabilities));
	}

}
