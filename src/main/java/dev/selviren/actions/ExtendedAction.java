package dev.selviren.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an action that can be retried, with a pause between the attempts.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ExtendedAction {
    // Defaults match the retries and pause defaults of Click, DoubleClick and ClickAndDownload.
    int retries() default 1;

    int pause() default 0;
}
