package dev.selviren.core.util;

import java.lang.reflect.InvocationHandler;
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

    @SuppressWarnings("unchecked")
    public static <T> T invokeProxyDefaultMethod(Object proxy, Method method, Object[] args) throws Throwable {
        return (T) InvocationHandler.invokeDefault(proxy, method, args);
    }
}
