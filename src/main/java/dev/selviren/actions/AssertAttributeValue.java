package dev.selviren.actions;

import dev.selviren.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Attribute equality assertion. If the specified attribute has different value than expected, assertion fails.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AssertAttributeValue {
    String value();

    Lookup by() default Lookup.DEFAULT;

    // Required: there is no default, so every use must name the attribute whose value is compared.
    String attributeName();

    int timeout() default 30;
}
