/*
 * Declares a read of the attribute attributeName from the element located by value; attributeName
 * has no default and must be given.
 */
package dev.selviren.actions;

import dev.selviren.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface GetAttributeValue {
    String value();

    Lookup by() default Lookup.DEFAULT;

    String attributeName();

    int timeout() default 30;
}
