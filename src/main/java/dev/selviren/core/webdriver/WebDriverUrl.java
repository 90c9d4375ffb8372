package dev.selviren.core.webdriver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface WebDriverUrl {

    /**
     * Defines the web driver url (protocol://hostname:port/path).
     *
     * @return the web driver url
     */
    String value();
}
