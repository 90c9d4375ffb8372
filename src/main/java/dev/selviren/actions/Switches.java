package dev.selviren.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Repeatable action that switches to specified element.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Switches {
    // Container for repeated Switch annotations; Java requires a matching target and retention.
    Switch[] value();
}
