/*
 * Generator annotation giving a random float between min and max, spanning all floats by default.
 */
package dev.selviren.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@Generator(RandomFloatGenerator.class)
public @interface RandomFloat {
    float min() default -Float.MAX_VALUE;

    float max() default Float.MAX_VALUE;
}
