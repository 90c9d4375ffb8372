/*
 * Declares storing an attribute of the element located by value under key, on methods or types;
 * globalStore selects global storage, and key and attributeName must be given.
 */
package dev.selviren.actions;

import dev.selviren.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stores attribute value into action storage under the specified string.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface StoreAttributeValue {

    String value();

    Lookup by() default Lookup.DEFAULT;

    String key();

    boolean globalStore() default false;

    String attributeName();

    int timeout() default 30;
}
