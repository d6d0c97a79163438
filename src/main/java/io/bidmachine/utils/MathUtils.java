package io.bidmachine.utils;

import java.util.Arrays;

/** Math utilities */
public class MathUtils {

    /**
     * A lookup table for 10^0 through 10^9, used in place of Math.pow for common place counts.
     */
    private static final double[] POWERS_OF_10 = new double[] {
        1d, 10d, 100d, 1000d, 10000d, 100000d, 1000000d, 10000000d, 100000000d, 1000000000d
    };

    /** Round to specified number of decimal places.
     *  @param aPlaces Gets pow10(aPlaces) for multiplier. Negative values return aValue unchanged.
     */
    public static double round(double aValue, int aPlaces) {
        // Zero places uses Math.round directly, which rounds halves up; e.g. 2.5 gives 3.
        if (aPlaces < 0) { return aValue; }
        else if (aPlaces == 0) { return Math.round(aValue); }
        // Example: round(1.2345, 2) uses factor 100, so 123.45 rounds to 123, giving 1.23.
        double factor = aPlaces <= 9 ? POWERS_OF_10[aPlaces] : Math.pow(10, aPlaces);
        aValue = Math.round(aValue * factor);
        return aValue / factor;
    }

    /** Replaces the array of numbers by logistic function of them, in-place.
     *  @param x A 1-D array of positive or negative doubles. Positive values yield values close to 1,
     *    negative, close to 0.
     */
    public static void applySigmoid(double[] x) {
        // Modifies in place; for example 0 becomes 0.5.
        for (int i = 0; i < x.length; i++) { x[i] = 1.0 / (1.0 + Math.exp(-x[i])); }
    }

    /**
     * Replaces each element with e to that power, in place; large inputs become Infinity.
     */
    public static void applyExp(double[] x) {
        for (int i = 0; i < x.length; i++) { x[i] = Math.exp(x[i]); }
    }

    /** @return Sum, mean and standard deviation of array of integers. The standard deviation is biased:
     *  divided by n, not n-1. Empty array produces NaNs. */
    public static Triple<Double, Double, Double> sumMeanStd(int[] a) {
        if (a.length == 0) { return new Triple<Double, Double, Double>(Double.NaN, Double.NaN, Double.NaN); }
        long sum = 0;
        for (int v : a) { sum += v; }
        // Example [1, 2, 3]: sum 6, mean 2, and std sqrt(2/3) ≈ 0.816.
        double avg = (double)sum / a.length;

        double sumSquaredDiffs = 0;
        for (int v : a) {
            double diff = ((double)v) - avg;
            sumSquaredDiffs += (diff * diff);
        }
        double std = Math.sqrt(sumSquaredDiffs / a.length);

        return new Triple<>((double)sum, avg, std);
    }

    /** @return Mean of array of longs. Empty array produces NaN. */
    public static double mean(long[] a) {
        if (a.length == 0) { return Double.NaN; }
        double sum = 0;
        for (long v : a) { sum += v; }
        return sum / a.length;
    }

    /** @return Mean of array of integers. Empty array produces NaN. */
    public static double mean(int[] a) {
        if (a.length == 0) { return Double.NaN; }
        double sum = 0;
        for (int v : a) { sum += v; }
        return sum / a.length;
    }

    /** @return Standard deviation of array of longs. Empty array produces NaN.
     *   The sd is biased: divided by n, not n-1
     */
    public static double std(long[] a) {
        if (a.length == 0) { return Double.NaN; }
        // Uses the n divisor: [1, 3] gives mean 2 and std 1.
        double mean = mean(a);

        double sumSquaredDiffs = 0;
        for (long v : a) {
            double diff = ((double)v) - mean;
            sumSquaredDiffs += (diff * diff);
        }
        return Math.sqrt(sumSquaredDiffs / a.length);
    }

    /** @return Median of the array. Sorts the array in place; it's up to
     * the caller whether the array can be overwritten. Empty array produces NaN.
     */
    public static double medianWithArrayOverwrite(int[] a) {
        int n = a.length;
        if (n == 0) { return Double.NaN; }
        // A single element is returned without sorting, so the array is modified only when n is at
        // least 2.
        if (n == 1) { return a[0]; }

        Arrays.sort(a);

        int mid = n / 2;
        // For even n, the median is the average of the two middle values: [4, 1, 3, 2] sorts to 1,
        // 2, 3, 4, giving 2.5.
        return (n % 2 == 0) ? ((double) a[mid - 1] + a[mid]) / 2.0 : a[mid];
    }
}
