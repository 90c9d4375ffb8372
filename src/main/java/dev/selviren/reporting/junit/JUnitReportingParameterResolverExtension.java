package dev.selviren.reporting.junit;

import dev.selviren.reporting.ReportTo;
import dev.selviren.reporting.Reporter;

import java.lang.reflect.Parameter;
import java.util.Optional;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;
import org.junit.platform.commons.support.AnnotationSupport;

/**
 * A {@link ParameterResolver} implementation that resolves parameters of type {@link Reporter} in test methods
 * annotated with {@link ReportTo}.
 */
public class JUnitReportingParameterResolverExtension implements ParameterResolver {

    /**
     * Checks whether the given parameter is of type {@link Reporter} and
     * the test method is annotated with {@link ReportTo @ReportTo}.
     *
     * @param parameterContext the context for the parameter for which an argument
     * should be resolved
     * @param extensionContext The current extension context.
     * @return {@code true} if the parameter is of supported type and the test method is annotated with {@code @ReportTo}
     */
    public boolean supportsParameter(final ParameterContext parameterContext, final ExtensionContext extensionContext)
            throws ParameterResolutionException {
        // True only when the test method carries at least one @ReportTo, direct or in its
        // container, and the parameter type is exactly Reporter. Subtypes and supertypes do not
        // match. Contexts without a test method give an empty annotation list and so return false.
        return Optional.of(parameterContext)
                .filter(pc -> !AnnotationSupport.findRepeatableAnnotations(extensionContext.getTestMethod(), ReportTo.class).isEmpty())
                .map(ParameterContext::getParameter)
                .map(Parameter::getType)
                .filter(type -> type.equals(Reporter.class))
                .isPresent();
    }

    /**
     * Resolves the parameter using the reporter from given extension context
     *
     * @param parameterContext the context for the parameter for which an argument
     * should be resolved
     * @param extensionContext The current extension context.
     * @return The reporter from the extension context.
     */
    public Object resolveParameter(final ParameterContext parameterContext, final ExtensionContext extensionContext)
            throws ParameterResolutionException {
        // The reporter stored for this context by the reporting extension is passed on as found,
        // with no check on the result.
        return JUnitReporterStorageSupport.findReporterIn(extensionContext);
    }

}
