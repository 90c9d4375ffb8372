package dev.selviren.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Clicks on the matching image in specified element. For element that doesn't fulfill the condition within timeout,
 * action exception is raised.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ClickImages {
    // Container for repeated ClickImage; its target and retention must stay compatible with
    // ClickImage.
    ClickImage[] value();
}
