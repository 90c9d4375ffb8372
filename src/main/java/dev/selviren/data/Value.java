/*
 * Fixed getter value: literal text, or a configuration key under CONFIG_KEY.
 */
package dev.selviren.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Value {
    String value();

    ValueType type() default ValueType.LITERAL;
}
