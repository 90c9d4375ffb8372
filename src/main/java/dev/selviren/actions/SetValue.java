package dev.selviren.actions;

import dev.selviren.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sets the value of the specified element, excluding textfields -- "value" is used in getAttribute. For element that doesn't fulfill the condition within timeout,
 * action exception is raised.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface SetValue {
    String value();

    // scrollIntoView and byTyping are opt-in and default to false; actionDelay defaults to 10 like
    // the click actions.
    boolean scrollIntoView() default false;

    Lookup by() default Lookup.DEFAULT;

    int timeout() default 30;

    boolean byTyping() default false;

    int actionDelay() default 10;
}
