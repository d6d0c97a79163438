package io.bidmachine.utils;

/**
 * An immutable pair of values.
 */
public class Tuple<X, Y> {
    public final X x;
    public final Y y;

    public Tuple(X aX, Y aY) {
        x = aX;
        y = aY;
    }
}
