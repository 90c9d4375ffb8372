package dev.selviren.core.util;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * @return the type argument at the index of the generic interface, found through the type's interface hierarchy,
     * or null
     */
    public static Class<?> getGenericType(Class<?> type, Class<?> genericInterface, int index) {
        for (Type candidate : type.getGenericInterfaces()) {
            if (candidate instanceof ParameterizedType
                    && ((ParameterizedType) candidate).getRawType() == genericInterface) {
                Type argument = ((ParameterizedType) candidate).getActualTypeArguments()[index];
                if (argument instanceof ParameterizedType) argument = ((ParameterizedType) argument).getRawType();
                return argument instanceof Class ? (Class<?>) argument : null;
            }
            Class<?> raw = (Class<?>) (candidate instanceof ParameterizedType ? ((ParameterizedType) candidate).getRawType() : candidate);
            Class<?> found = getGenericType(raw, genericInterface, index);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Runs a default method of a proxy's interface, also when the interface is not public (which
     * {@code InvocationHandler.invokeDefault} refuses to callers outside the interface's package).
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeProxyDefaultMethod(Object proxy, Method method, Object[] args) throws Throwable {
        Class<?> type = method.getDeclaringClass();
        return (T) MethodHandles.privateLookupIn(type, MethodHandles.lookup()).unreflectSpecial(method, type)
                .bindTo(proxy).invokeWithArguments(args == null ? new Object[0] : args);
    }
}
