/*
 * Draws random longs within a RandomLong annotation's bounds.
 */
package dev.selviren.data;

import dev.selviren.core.CoreAccessor;

import java.util.Random;

public class RandomLongGenerator implements ValueGenerator<Long> {
    private final Random random = new Random();
    private final long min;
    private final long max;

    public RandomLongGenerator(final RandomLong annotation, final CoreAccessor core) {
        min = annotation.min();
        max = annotation.max();
    }

    @Override
    public Long generate() {
        // Random.longs needs min below max, so equal or reversed bounds return min; min = max = 5
        // gives 5.
        if (min >= max) {
            return min;
        }
        // Random.longs draws from min inclusive to max exclusive.
        return random.longs(1, min, max).findFirst().getAsLong();
    }
}
