/*
 * Resolves JUnit 5 test parameters marked with Data, directly or through a meta-annotation, into
 * proxies built by DataProxyFactory. A parameter qualifies only when its type is an interface.
 * resolveParameter tries three sources in order: generated items for a DataProvider type under
 * Generate, the rows of a classpath CSV resource under FromCsv, and otherwise one item proxy with
 * no stored values. Each proxy receives the CoreAccessor that Core.get returns for the extension
 * context.
 */
package dev.selviren.data;

import dev.selviren.core.junit5.Core;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;

public class DataExtension implements ParameterResolver {

    @Override
    public boolean supportsParameter(final ParameterContext parameterContext, final ExtensionContext extensionContext) throws ParameterResolutionException {
        // findAnnotation also finds Data when it sits on FromCsv or Generate. The type must be an
        // interface because the proxies can only implement interfaces.
        return Optional.of(parameterContext)
                .filter(pc -> pc.findAnnotation(Data.class).isPresent())
                .map(ParameterContext::getParameter)
                .filter(p -> p.getType().isInterface())
                .isPresent();
    }

    @Override
    public Object resolveParameter(final ParameterContext parameterContext, final ExtensionContext extensionContext) throws ParameterResolutionException {
        // The stream is lazy, so the suppliers run in order only until one yields a value.
        // Generate is honoured only on DataProvider types; on other types it falls through to
        // FromCsv and then to a plain item proxy, which the last supplier yields whenever the
        // others are empty.
        return Stream.<Supplier<Optional<?>>>of(
                () -> Optional.of(parameterContext)
                        .filter(pc -> DataProvider.class.isAssignableFrom(pc.getParameter().getType()))
                        .flatMap(pc -> pc.findAnnotation(Generate.class))
                        .map(g -> DataProxyFactory.generate((Class) parameterContext.getParameter().getType(), Core.get(extensionContext), g.value())),
                () -> Optional.of(parameterContext)
                        .flatMap(pc -> pc.findAnnotation(FromCsv.class))
                        .map(c -> DataProxyFactory.fromCsv((Class) parameterContext.getParameter().getType(), Core.get(extensionContext), readFile(c.value()))),
                () -> Optional.of(parameterContext)
                        .map(c -> DataProxyFactory.create(parameterContext.getParameter().getType(), Core.get(extensionContext)))
        ).map(Supplier::get)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Something went wrong"));
    }

    /**
     * Reads the resource as UTF-8 and joins its lines with \n, so CRLF endings become \n and a
     * final newline is dropped.
     */
    private String readFile(final String path) throws ParameterResolutionException {
        try {
            // A missing resource throws IllegalArgumentException, which the catch below does not
            // wrap.
            final URL resource = Optional.ofNullable(getClass().getClassLoader().getResource(path))
                    .orElseThrow(() -> new IllegalArgumentException(String.format("Resource not found '%s'", path)));
            try (Stream<String> lines = Files.lines(Paths.get(resource.toURI()))) {
                return lines.collect(Collectors.joining("\n"));
            }
        } catch (final IOException | URISyntaxException e) {
            throw new ParameterResolutionException("That just did not work", e);
        }
    }
}
