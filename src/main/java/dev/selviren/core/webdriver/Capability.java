/*
 * Declares one capability as a key and value, repeatable through Capabilities, readable at runtime
 * on types and parameters and inherited by subclasses.
 */
package dev.selviren.core.webdriver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation representing a single WebDriver capability.
 */
@Target({ElementType.TYPE, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Repeatable(Capabilities.class)
public @interface Capability {
    String key();

    String value();

    String group() default "";

    String whenParameter() default "";

    String hasValue() default "";

    // The key and value are always declared as strings; this field defaults to STRING.
    ValueType type() default ValueType.STRING;
}
