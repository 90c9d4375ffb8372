package dev.selviren.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Assertion on the URL of the current page.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AssertUrl {
    // Optional; the empty default lets the annotation be written without an argument, on a type or
    // a method.
    String value() default "";
}
