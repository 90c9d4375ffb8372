/*
 * JUnit 5 extension that supplies WebApplication proxies to tests. A parameter with at most one
 * Browser annotation is resolved directly through the inherited WebDriverClientExtension path via
 * createProxy. A parameter with several Browser annotations instead turns the test method into a
 * test template, in which each Browser yields one invocation context with its own driver URL and
 * capabilities. The two checks are complementary, so any one parameter uses only one of the two
 * paths.
 */
package dev.selviren.web;

import dev.selviren.config.Config;
import dev.selviren.config.ConfigHelper;
import dev.selviren.core.CoreAccessor;
import dev.selviren.core.util.ExtensionUtils;
import dev.selviren.core.webdriver.WebDriverClientExtension;

import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.TestTemplateInvocationContext;
import org.junit.jupiter.api.extension.TestTemplateInvocationContextProvider;

public class WebApplicationExtension extends WebDriverClientExtension<WebApplication> implements
		TestTemplateInvocationContextProvider {

	public WebApplicationExtension() {
		super(WebApplication.class);
	}

	@Override
	public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext extensionContext) throws ParameterResolutionException {
		// Accepts zero or one Browser annotation; a parameter with more is left to the template's
		// own resolver.
		return Optional.of(parameterContext)
				.map(ParameterContext::getParameter)
				.filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Browser.class)) <= 1)
				.map(Parameter::getType)
				.filter(WebApplication.class::isAssignableFrom)
				.isPresent();
	}

	@Override
	protected WebApplication createProxy(Class<? extends WebApplication> type, String driverUrl, Map<String, Object> capabilities, CoreAccessor core) {
		return WebApplicationSupport.createProxy(type, driverUrl, capabilities, core);
	}

	@Override
	public boolean supportsTestTemplate(ExtensionContext context) {
		long count = Arrays.stream(context.getRequiredTestMethod().getParameters())
				.filter(p -> WebApplication.class.isAssignableFrom(p.getType()))
				.filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Browser.class)) > 1)
				.count();
		// Only one WebApplication parameter per method may carry several Browser annotations,
		// since the invocations are built from one parameter's list.
		if (count > 1) {
			throw new IllegalArgumentException("You can use @" + Browser.class.getSimpleName() + " annotation only once per ParametrizedTest");
		}
		return count == 1;
	}

	@Override
	public Stream<TestTemplateInvocationContext> provideTestTemplateInvocationContexts(ExtensionContext context) {
		Config config = ConfigHelper.getConfig(context);
		Stream<TestTemplateInvocationContext> contexts = Arrays.stream(context.getRequiredTestMethod().getParameters())
				.filter(p -> WebApplication.class.isAssignableFrom(p.getType()))
				.filter(p -> ArrayUtils.getLength(p.getAnnotationsByType(Browser.class)) > 1)
				.flatMap(p -> getDeviceDescriptors(p, config))
				.map(t -> new WebApplicationTestTemplateInvocationContext(t.getLeft(), t.getMiddle(), t.getRight(), context.getRequiredTestMethod()));
		// The stream is consumed through an iterator so emptiness can be checked without losing
		// the first element; the remaining contexts are rewrapped lazily as a new stream.
		Iterator<TestTemplateInvocationContext> iterator = contexts.iterator();
		if (iterator.hasNext()) {
			return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, 0), false);
		} else {
			// Reached when descriptor resolution yields no entries for the annotated parameter.
			throw new IllegalArgumentException("You have to provide at least one valid device ");
		}
	}

	private Stream<Triple<String, String, Map<String, Object>>> getDeviceDescriptors(Parameter parameter, Config config) {
		// Each triple holds description, driver URL and capabilities, in the order the context
		// constructor takes them.
		return ExtensionUtils.getDeviceDescriptors(parameter, Browser.class, Browser::description, Browser::capabilities, Browser::inheritCapabilities, config );
	}

}
