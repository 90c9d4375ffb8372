/*
 * Injects the WebApplication for one test-template run, using the driver URL and capabilities
 * captured for that run. Its support check mirrors the extension's template condition, so it only
 * claims parameters carrying several Browser annotations.
 */
package dev.selviren.web;

import dev.selviren.core.junit5.Core;
import dev.selviren.core.webdriver.WebDriverClientExtension;

import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;

public class WebApplicationTestTemplateParameterResolver implements ParameterResolver {

	private final String driverUrl;
	private final Map<String, Object> capabilities;

	public WebApplicationTestTemplateParameterResolver(String driverUrl, Map<String, Object> capabilities) {
		this.driverUrl = driverUrl;
		this.capabilities = capabilities;
	}


	@Override
	public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
		// Same shape as the extension's check, but more than one Browser annotation is required.
		return Optional.of(parameterContext)
				.map(ParameterContext::getParameter)
				.filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Browser.class)) > 1)
				.map(Parameter::getType)
				.filter(WebApplication.class::isAssignableFrom)
				.isPresent();
	}

	@Override
	public Object resolveParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
		// Core.get fetches the test's core from the extension context; the proxy list is created
		// empty on first use, and each resolution appends its own new proxy to it.
		Core core = Core.get(extensionContext);
		WebApplication proxy = WebApplicationSupport.createProxy(parameterContext.getParameter().getType(), driverUrl, capabilities, core);
		// registered like WebDriverClientExtension.registerProxy does, so that the session is closed after the test
		core.getLocalStore().getOrCalculate(WebDriverClientExtension.TEST_PROXIES_KEY, s -> new ArrayList<>()).add(proxy);
		return proxy;
	}

}
