package dev.selviren.core;

import dev.selviren.reporting.Reporter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hands each call of a {@link ReporterMixin} on to the test's reporter.
 */
public class ReportableMixinInvocationHandler implements InvocationHandler {

    private final Reporter reporter;

    /**
     * @param proxy    the page object that the mixin belongs to
     * @param reporter the test's reporter
     */
    public ReportableMixinInvocationHandler(Object proxy, Reporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public Object invoke(Object mixin, Method method, Object[] args) throws Throwable {
        try {
            Object result = method.invoke(reporter, args);
            return result == reporter ? mixin : result;
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
