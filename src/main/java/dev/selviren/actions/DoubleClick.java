package dev.selviren.actions;

import dev.selviren.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Double clicks on the specified element. For element that doesn't fulfill the condition within timeout,
 * action exception is raised.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DoubleClick {
    // Same options and defaults as Click, but not repeatable, so there is one per method.
    String value();

    Lookup by() default Lookup.DEFAULT;

    int timeout() default 30;

    boolean tryCoordinates() default true;

    int retries() default 1;

    int pause() default 0;

    int actionDelay() default 10;
}
