package dev.selviren.web.actions;

import dev.selviren.core.Lookup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Action. Use as any other, requires a selector and {@link Lookup}, {@code byText} property tells if option should be selected by it's text
 * value instead of value as default (as in basic Selenium methods selectByValue and selectByVisibleText) so eventually by using
 * method like below you can choose which method to use:
 * <br/><br/>
 * <tt>@Select("text") Screen selectOption(String valueOrText)</tt>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Select {

    String value();

    /**
     * Lookup strategy used to interpret the selector given in value.
     */
    Lookup by() default Lookup.DEFAULT;

    /**
     * Wait limit for locating the select element, 30 unless overridden.
     */
    int timeout() default 30;

    boolean byText() default false;

    /**
     * Delay passed along with the select action, 10 by default.
     */
    int actionDelay() default 10;

}
