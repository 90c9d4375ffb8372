/*
 * Declares a click expected to start a download, with the same locator, timeout, delay, retry and
 * pause settings as Click but no coordinate option or repetition.
 */
package dev.selviren.actions;

import dev.selviren.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Clicks on the specified element and returns the downloaded filename.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ClickAndDownload {
    String value();

    Lookup by() default Lookup.DEFAULT;

    int timeout() default 30;

    int actionDelay() default 10;

    int retries() default 1;

    int pause() default 0;
}
