/*
 * Draws uniform random floats within a RandomFloat annotation's bounds.
 */
package dev.selviren.data;

import dev.selviren.core.CoreAccessor;

import java.util.Random;

public class RandomFloatGenerator implements ValueGenerator<Float> {
    private final Random random = new Random();
    private final float min;
    private final float max;

    public RandomFloatGenerator(final RandomFloat annotation, final CoreAccessor core) {
        min = annotation.min();
        max = annotation.max();
    }

    @Override
    public Float generate() {
        // The difference is taken in double because with the default bounds max - min is twice
        // Float.MAX_VALUE, which overflows a float.
        return (float) (min + random.nextDouble() * ((double) max - min));
    }
}
