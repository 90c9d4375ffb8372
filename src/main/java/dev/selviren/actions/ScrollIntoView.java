/*
 * Declares a scroll that brings the element located by value into view; only value is required,
 * while by and timeout have defaults.
 */
package dev.selviren.actions;

import dev.selviren.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Scrolls into view a given element.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ScrollIntoView {
    String value();

    Lookup by() default Lookup.DEFAULT;

    int timeout() default 30;
}
