/*
 * Handles every call made on a page or application proxy by running a fixed pipeline inside a
 * factory-tracked invocation. The pipeline resolves config-key arguments in place, lets core and
 * reporter delegates answer first, and then gives the switch and click-and-download hooks a chance
 * to return early. After that it applies the annotation-driven waits, assertions, stores and input
 * actions. Last, it runs an extended action or default method and lets the factory shape the
 * return value. Subclasses widen the pipeline by overriding the protected hooks, several of which
 * do nothing here.
 */
package dev.selviren.core.webdriver;

import dev.selviren.PumpoException;
import dev.selviren.actions.ExtendedAction;
import dev.selviren.config.ConfigKey;
import dev.selviren.core.CoreAccessor;
import dev.selviren.core.Reportable;
import dev.selviren.core.ReportableMixinInvocationHandler;
import dev.selviren.core.ReporterMixin;
import dev.selviren.core.util.error.ErrorAnalysisUtils;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.util.Optional;
import java.util.stream.IntStream;

import org.openqa.selenium.WebDriverException;

public class PumpoProxy implements InvocationHandler {

    private final ProxyFactory factory;
    private final CoreAccessor core;

    public PumpoProxy(ProxyFactory factory, CoreAccessor core) {
        this.factory = factory;
        this.core = core;
    }

    /**
     * Rewrites args in place, so every later step sees the resolved config value instead of the
     * key; the key is looked up as String.valueOf(args[i]), so a null argument is looked up as
     * "null". A method with no parameters never touches args.
     */
    protected void resolveConfigParameters(Method method, Object[] args, CoreAccessor core) {
        final var methodParams = method.getParameters();
        IntStream.range(0, methodParams.length).forEach(i -> {
            final var param = methodParams[i];

            final var configKeyAnnotation = param.getAnnotation(ConfigKey.class);
            if (configKeyAnnotation != null) {

                final String configValue = core.getConfig().get(String.valueOf(args[i]));

                if (configValue == null) throw new IllegalArgumentException(
                        String.format("Parameter of method %s#%s is defined as a config key, but commons.config key '%s' was not found. " +
                                "Is it spelled correctly in your config file?", method.getDeclaringClass().getName(), method.getName(), args[i]));

                args[i] = configValue;
            }

        });
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {

        // Paired with exitInvocation in the finally block, so the factory's invocation tracking
        // stays balanced even when a step throws.
        factory.enterInvocation();

        try {
            resolveConfigParameters(method, args, core);

            Optional<Object> maybeResult;


            // Core and reporter methods are answered here and skip all annotation processing
            // below.
            maybeResult = processDelegates(core, proxy, method, args);
            if (maybeResult.isPresent()) return maybeResult.get();

            // Both hooks return null in this class; a non-null result from a subclass ends the
            // call early, before any annotation is processed.
            final var switchResult = processSwitchAnnotation(method, args);
            if (switchResult != null) return switchResult;

            final var downloadedFile = processClickAndDownloadAnnotation(method, args);
            if (downloadedFile != null) return downloadedFile;

            processAnnotations(method, args);

            // An extended action takes precedence over a default method body; if neither applies,
            // maybeResult keeps the empty Optional from the delegate step, and handleReturnType
            // receives that.
            if (method.isAnnotationPresent(ExtendedAction.class)) {
                maybeResult = factory.doExtendedAction(proxy, method, args);
            } else if (method.isDefault()) {
                maybeResult = Optional.ofNullable(factory.invokeDefaultMethod(proxy, method, args));
            }

            if (method.getReturnType() == void.class)
                return null;
            else
                return factory.handleReturnType(maybeResult, core, proxy, method, args);
        } catch (WebDriverException e) {
            throw createPumpoException(method, e);
        } catch (AssertionError e) {
            ErrorAnalysisUtils.analyseAndLogWebDriverError(e, core.getLogger());
            throw createPumpoException(method, e);
        } finally {
            factory.exitInvocation();
        }

    }

    protected File processClickAndDownloadAnnotation(Method method, Object[] args) {
        return null;
    }

    protected Integer processSwitchAnnotation(Method method, Object[] args) {
        return null;
    }

    /**
     * The wait runs before every assertion and input step, so those steps act on an element the
     * wait has already been given time to find.
     */
    protected void processAnnotations(Method method, Object[] args) {
        factory.doWait(method, args);

        factory.assertElementPresent(method, args);
        factory.assertElementAbsent(method, args);
        factory.assertElementContent(method, args);
        factory.doStoreElementContent(method, args);
        factory.assertAttributeValue(method, args);
        factory.doStoreAttributeValue(method, args);
        factory.doLog(method, args);
        factory.doAssertUrl(method, args);

        processFocusChangingAnnotations(method, args);
        processFocusRequiredAnnotations(method, args);
        processClipboardAnnotations(method, args);

    }

    protected void processFocusChangingAnnotations(Method method, Object[] args) {
    }

    protected void processFocusRequiredAnnotations(Method method, Object[] args) {
        factory.doSetValue(method, args);
        factory.doSendKeys(method, args);
    }

    protected void processClipboardAnnotations(Method method, Object[] args) {
    }

    /**
     * Methods declared on CoreAccessor run reflectively against the core. Methods declared on
     * Reportable each get a fresh ReporterMixin proxy that wraps this proxy and the core's
     * reporter.
     */
    protected Optional<Object> processDelegates(CoreAccessor core, Object proxy, Method method, Object[] args) throws InvocationTargetException, IllegalAccessException {
        if (CoreAccessor.class.equals(method.getDeclaringClass()))
            return Optional.ofNullable(method.invoke(core, args));
        if (Reportable.class.equals(method.getDeclaringClass()))
            return Optional.of(Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{ReporterMixin.class}, new ReportableMixinInvocationHandler(proxy, core.getReporter())));

        return processAdditionalDelegates(core, proxy, method, args);
    }

    protected Optional<Object> processAdditionalDelegates(CoreAccessor core, Object proxy, Method method, Object[] args) throws InvocationTargetException, IllegalAccessException {
        return Optional.empty();
    }

    /**
     * Builds the message from the simple class name, the method name and the cause's message, and
     * keeps the cause; the caller throws it.
     */
    private PumpoException createPumpoException(Method method, Throwable e) throws PumpoException {
        return new PumpoException(String.format("Error invoking method '%s#%s'. Error message: %s",
                method.getDeclaringClass().getSimpleName(),
                method.getName(),
                e.getMessage()
        ), e);
    }
}
