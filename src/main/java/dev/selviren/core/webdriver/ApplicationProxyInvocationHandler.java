package dev.selviren.core.webdriver;

import dev.selviren.core.util.ReflectionUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hands the calls of an application proxy to the application's support object; default methods of the user's
 * application interface run as default methods.
 *
 * @param <T> the type of the support object
 */
public class ApplicationProxyInvocationHandler<T> implements InvocationHandler {

    private final Class<?> type;
    private final T delegate;

    public ApplicationProxyInvocationHandler(Class<?> type, T delegate) {
        this.type = type;
        this.delegate = delegate;
    }

    public T getDelegate() {
        return delegate;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class && "equals".equals(method.getName())) {
            return proxy == args[0];
        }
        if (method.getDeclaringClass().isInstance(delegate)) {
            try {
                return method.invoke(delegate, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        if (method.isDefault()) {
            return ReflectionUtils.invokeProxyDefaultMethod(proxy, method, args);
        }
        throw new UnsupportedOperationException(String.format("%s#%s is neither implemented by %s nor a default method",
                type.getSimpleName(), method.getName(), delegate.getClass().getSimpleName()));
    }
}
