/*
 * Container that Java uses when AssertElementAbsent appears more than once on the same method;
 * value holds them in declaration order.
 */
package dev.selviren.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Assertion that element is not present (non-existent).
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AssertElementAbsents {
    AssertElementAbsent[] value();
}
