/*
 * Repeatable runtime method annotation that asks for a click at an offset from a chosen corner of
 * the element a selector finds.
 */
package dev.selviren.win.actions;

import dev.selviren.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(ClickAts.class)
public @interface ClickAt {

    String value();

    Lookup by() default Lookup.DEFAULT;

    int timeout() default 30;

    int dx();

    int dy();

    // TOPLEFT uses dx and dy unchanged; the other corners add the element's width, height or both.
    Corner relativeTo() default Corner.TOPLEFT;

    /** Delay between moving the mouse to the coordinates and performing the click. */
    int actionDelay() default 10;

    enum Corner {
        TOPLEFT, TOPRIGHT, BOTTOMLEFT, BOTTOMRIGHT
    }
}
