package dev.selviren.actions;

import dev.selviren.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Saves an element's content to the local or global storage
 * under the given key.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface StoreElementContent {
    String value();

    Lookup by() default Lookup.DEFAULT;

    String key();

    int timeout() default 30;

    // false keeps the content in local storage; true puts it in the global storage.
    boolean globalStore() default false;
}
