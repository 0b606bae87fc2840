package random;

import java.util.Random;

/**
 * Adapts a java.util.Random to RandomSource; subclasses supply the instance.
 */
public abstract class RandomBase extends RandomSource {
    public abstract Random getRandom();

    @Override // RandomSource
    public int nextBoundedInt(int bound) {
        // Draws a full-range int and reduces it with RandomMath.boundInt, unlike nextIntBelow,
        // which uses Random.nextInt(bound).
        return RandomMath.boundInt(getRandom().nextInt(), bound);
    }

    @Override // RandomSource
    public double nextDouble2() {
        return getRandom().nextDouble();
    }

    @Override // RandomSource
    public int nextInt2() {
        return getRandom().nextInt();
    }

    @Override // RandomSource
    public int nextIntBelow(int bound) {
        return getRandom().nextInt(bound);
    }
}
