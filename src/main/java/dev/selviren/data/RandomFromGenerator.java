/*
 * Base for generators that return one of the constructor's values, chosen uniformly at random.
 */
package dev.selviren.data;

import java.util.Random;

public abstract class RandomFromGenerator<VALUE> implements ValueGenerator<VALUE> {
    private final Random random = new Random();
    private final VALUE[] values;

    protected RandomFromGenerator(final VALUE... values) {
        this.values = values;
    }

    @Override
    public VALUE generate() {
        // With no values, nextInt(0) throws IllegalArgumentException.
        return values[random.nextInt(values.length)];
    }
}
