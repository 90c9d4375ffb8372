/*
 * Declares a method-level assertion on an element's text, with the element given by value and
 * located with by, or with the default lookup.
 */
package dev.selviren.actions;

import dev.selviren.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Assertion that specified element contains certain text.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AssertElementContent {
    String value();

    Lookup by() default Lookup.DEFAULT;

    int timeout() default 30;
}
