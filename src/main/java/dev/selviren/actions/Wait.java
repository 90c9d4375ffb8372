package dev.selviren.actions;

import dev.selviren.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Pause execution for given amount of time or till the specified element is present.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Waits.class)
public @interface Wait {
    // Defaults to empty, so a Wait can carry only a timeout; usable on types as well as methods.
    String value() default "";

    Lookup by() default Lookup.DEFAULT;

    int timeout() default 30;
}
