/*
 * Declares a method-level presence assertion for the element located by value; unlike the content
 * and click annotations, its timeout defaults to 0, and repeats are collected into
 * AssertElementPresents.
 */
package dev.selviren.actions;

import dev.selviren.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Assertion that element is present.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(AssertElementPresents.class)
public @interface AssertElementPresent {
    String value();

    Lookup by() default Lookup.DEFAULT;

    int timeout() default 0;
}
