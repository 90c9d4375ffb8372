/*
 * Declares a switch to the element located by value, repeatable into Switches; returnOption has no
 * default and must be given, and state sets the expected element State, VISIBLE unless given.
 */
package dev.selviren.actions;

import dev.selviren.core.Lookup;
import dev.selviren.core.State;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Repeatable action that switches to specified element.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(Switches.class)
public @interface Switch {
    String value();

    Lookup by() default Lookup.DEFAULT;

    int timeout() default 30;

    int returnOption();

    State state() default State.VISIBLE;
}
