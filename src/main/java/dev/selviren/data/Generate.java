/*
 * Requests a DataProvider parameter that holds value freshly generated items.
 */
package dev.selviren.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Data
public @interface Generate {
    int value();
}
