package random;

import java.util.Random;

import kotlin.random.RandomKt;

/**
 * Adapts a java.util.Random to kotlin.random.Random; subclasses supply the instance.
 */
public abstract class RandomBase extends kotlin.random.Random {
    public abstract Random getRandom();

    @Override // kotlin.random.Random
    public int nextBits(int bound) {
        // Draws a full-range int and reduces it with RandomKt.takeUpperBits, unlike nextInt(int),
        // which uses Random.nextInt(bound).
        return RandomKt.takeUpperBits(getRandom().nextInt(), bound);
    }

    @Override // kotlin.random.Random
    public double nextDouble() {
        return getRandom().nextDouble();
    }

    @Override // kotlin.random.Random
    public int nextInt() {
        return getRandom().nextInt();
    }

    @Override // kotlin.random.Random
    public int nextInt(int bound) {
        return getRandom().nextInt(bound);
    }
}
