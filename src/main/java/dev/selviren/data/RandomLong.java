/*
 * Generator annotation giving a random long from min up to, but excluding, max.
 */
package dev.selviren.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@Generator(RandomLongGenerator.class)
public @interface RandomLong {
    long min() default Long.MIN_VALUE;

    long max() default Long.MAX_VALUE;
}
