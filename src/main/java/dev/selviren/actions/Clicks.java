package dev.selviren.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Repeatable action that clicks on all the elements specified with the same LocationType and locationValue.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Clicks {
    // Holds repeated Click annotations; Java reads them through this container.
    Click[] value();
}
