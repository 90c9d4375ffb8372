/*
 * Runtime-retained annotation allowed only on types, holding one required string; it cannot be
 * placed on methods.
 */
package dev.selviren.web.actions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the URL used for navigation.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Navigate {

    String value();

}
