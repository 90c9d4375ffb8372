/*
 * Holds several Capability annotations, which Java gathers here when Capability is repeated on one
 * type or parameter.
 */
package dev.selviren.core.webdriver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container for repeatable capabilities.
 */
@Target({ElementType.TYPE, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Capabilities {
    Capability[] value();
}
