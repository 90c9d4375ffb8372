package dev.selviren.actions;

import dev.selviren.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Clicks on the matching image in specified element. For element that doesn't fulfill the condition within timeout,
 * action exception is raised.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(ClickImages.class)
public @interface ClickImage {
    String value();

    // Required alongside value; neither has a default, so each use must supply both.
    String selector();

    Lookup by() default Lookup.DEFAULT;

    int timeout() default 30;

    int actionDelay() default 10;
}
