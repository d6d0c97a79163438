package io.bidmachine.utils;

/**
 * An immutable triple of values: a {@link Tuple} with a third value.
 */
public class Triple<X, Y, Z> extends Tuple<X, Y> {
    public final Z z;

    public Triple(X aX, Y aY, Z aZ) {
        super(aX, aY);
        z = aZ;
    }
}
