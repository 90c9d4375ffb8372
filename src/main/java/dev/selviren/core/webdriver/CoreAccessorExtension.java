/*
 * A JUnit 5 parameter resolver that fills test method parameters with the CoreAccessor that
 * Core.get returns for the current extension context.
 */
package dev.selviren.core.webdriver;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.junit5.Core;

import java.lang.reflect.Parameter;
import java.util.Optional;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;

public class CoreAccessorExtension implements ParameterResolver {

    @Override
    public boolean supportsParameter(
            ParameterContext parameterContext,
            ExtensionContext extensionContext) throws ParameterResolutionException {
        // Accepts a parameter whose declared type is CoreAccessor or one of its supertypes, for
        // example Object; a parameter typed as a subtype of CoreAccessor is rejected.
        return Optional.of(parameterContext)
                .map(ParameterContext::getParameter)
                .map(Parameter::getType)
                .filter(t -> t.isAssignableFrom(CoreAccessor.class))
                .isPresent();
    }

    @Override
    public Object resolveParameter(
            ParameterContext parameterContext,
            ExtensionContext extensionContext) throws ParameterResolutionException {
        // Runs only for parameters that supportsParameter accepted.
        return Core.get(extensionContext);
    }
}
