package io.bidmachine.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/** Utilities to work with Collections. */
public class CollectionUtils {

    /** Constructor. */
    private CollectionUtils() {}

    /** Creates a shallow copy of the given array without the null items.
     *  @param aArray An array. It must be NOT NULL, or exception
     *  @param aClazz Class of the array, e.g. String[].class.
     *  @return Array WITHOUT NULLS. It is NOT the same object!
     */
    public static <T> T[] removeNulls(T[] aArray, Class<T[]> aClazz) {
        // The first pass counts nulls so the result array can be sized exactly, e.g. [a, null, b]
        // gives length 2.
        int countNulls = 0;
        for (T item : aArray) { if (item == null) { countNulls++; }}

        // The class argument is needed because an array of T cannot be created directly; it also
        // makes the result's runtime type match.
        T[] result = aClazz.cast(
            Array.newInstance(aClazz.getComponentType(), aArray.length - countNulls));

        int j = 0;
        for (T item : aArray) { if (item != null) { result[j++] = item; }}

        return result;
    }

    /** Selects keys from aMap, converting it to the List of values.
     *  @param aKeys The keys, in the specified order
     *  @param aMap The map. If a key doesn't exist, the map's get() result (typically null) is added.
     *  @return List of values, in the same order as the keys.
     */
    public static <K, V> List<V> selectAsList(K[] aKeys, Map<K, V> aMap) {
        List<V> result = new ArrayList<>(aKeys.length);
        // Keys may repeat; each occurrence adds its value again, keeping the list the same length
        // as aKeys.
        for (K key : aKeys) { result.add(aMap.get(key)); }
        return result;
    }

    /** @see #filterMapByKeys(Map, Collection, boolean) */
    private static <K, V> Map<K, V> filterMapByKeys(Map<K, V> aMap, Set<K> aKeys,
                                                    boolean aInclude) {
        Map<K, V> result = new HashMap<>();
        for (Map.Entry<K, V> entry : aMap.entrySet()) {
            K k = entry.getKey();
            // With aInclude true, keeps entries whose key is in aKeys; with false, keeps the rest.
            // The result is always a new HashMap.
            if (aKeys.contains(k) == aInclude) { result.put(k, entry.getValue()); }
        }
        return result;
    }

    /** Selects only those pairs whose key exists in the given Collection (or doesn't, depending on the
     *  third parameter). */
    public static <K, V> Map<K, V> filterMapByKeys(Map<K, V> aMap, Collection<K> aKeys,
                                                   boolean aInclude) {
        if (aKeys.getClass().isInstance(Set.class)) {
            return filterMapByKeys(aMap, (Set<K>) aKeys, aInclude);
        } else {
            // Copying into a HashSet makes each contains() call in the filter loop a hash lookup.
            return filterMapByKeys(aMap, new HashSet<K>(aKeys), aInclude);
        }
    }

    static final String SETS_ARE_EQUAL = "Sets are equal";
    static final String FIRST_SET_DIFF_ITEMS = "1st set diff items: ";
    static final String SECOND_SET_DIFF_ITEMS = "2st set diff items: ";

    /** Appends the caption and the comma-separated items of the set; does nothing for an empty set. */
    private static <T> void appendSetToBuilder(StringBuilder result, Set<T> aCopy, String aCaption) {
        // Writes nothing at all, not even the caption, for an empty set; compareSets relies on
        // this when it adds its separator.
        if (aCopy.isEmpty()) { return; }
        result.append(aCaption);
        boolean isFirst = true;
        for (T item : aCopy) {
            if (!isFirst) { result.append(", "); }
            result.append(item);
            isFirst = false;
        }
    }

    /** Intersects elements of sets into a new HashSet; the arguments are not modified.
     *  The roles of the first and others are equal.
     */
    public static <T> HashSet<T> intersect(Set<T> aSet1, Collection<T>... aSets) {
        // With no further collections, this returns a plain copy of aSet1.
        HashSet<T> result = new HashSet<>(aSet1);
        for (Collection<T> s : aSets) { result.retainAll(s); }
        return result;
    }

    /** Unions elements of sets into a new HashSet; the arguments are not modified.
     *  The roles of the first and others are equal; it doesn't matter
     *  which comes first.
     */
    public static <T> HashSet<T> union(Collection<T> aSet1, Collection<T>... aSets) {
        HashSet<T> result = new HashSet<>(aSet1);
        for (Collection<T> s : aSets) { result.addAll(s); }
        return result;
    }

    /** Returns a new HashSet with the elements of aSet1 that are in none of the other collections;
     *  the arguments are not modified.
     */
    public static <T> HashSet<T> minus(Collection<T> aSet1, Collection<T>... aSets) {
        // Removes everything that is in any of the other collections, e.g. {1,2,3} minus {2} and
        // {3} gives {1}.
        HashSet<T> result = new HashSet<>(aSet1);
        for (Collection<T> s : aSets) { result.removeAll(s); }
        return result;
    }

    /** Returns a string with the list of items present in the first set but not exist in the second set, and
     *  vice versa. If the sets are equal, returns SETS_ARE_EQUAL.
     *  The sets can be nulls. */
    public static <T> String compareSets(Set<T> a, Set<T> b) {
        // Two null sets are equal here. A null set is treated as empty below, so null against an
        // empty set yields an empty string, not SETS_ARE_EQUAL.
        if (Objects.equals(a, b)) { return SETS_ARE_EQUAL; }
        StringBuilder result = new StringBuilder();

        Set<T> aCopy = new HashSet<>(); if (a != null) { aCopy.addAll(a); }
        Set<T> bCopy = new HashSet<>(); if (b != null) { bCopy.addAll(b); }

        // Only the copies are changed, so the callers' sets stay intact. For a={1,2}, b={2,3}:
        // FIRST_SET_DIFF_ITEMS + "1", then ", ", then SECOND_SET_DIFF_ITEMS + "3".
        if (b != null) {aCopy.removeAll(b); }
        appendSetToBuilder(result, aCopy, FIRST_SET_DIFF_ITEMS);
        if (a != null) {bCopy.removeAll(a); }
        // The separator is added only when both parts write something.
        if (result.length() > 0 && !bCopy.isEmpty()) { result.append(", "); }
        appendSetToBuilder(result, bCopy, SECOND_SET_DIFF_ITEMS);
        return result.toString();
    }

    private static final String KEYS_AND_VALUES_SHOULD_BE_NOT_NULL = "Neither keys nor values can be null";
    private static final String KEYS_AND_VALUES_MUST_BE_THE_SAME_SIZE = "Keys and values must be of the same size";

    /** Zips keys and values
     *  @return map: keys=>values
     */
    public static <K, V> Map<K, V> zip(List<K> aKeys, List<V> aValues) {
        // Only the lists themselves are checked; null elements are put into the HashMap as they
        // are.
        if (aKeys == null || aValues == null) { throw new IllegalArgumentException(KEYS_AND_VALUES_SHOULD_BE_NOT_NULL); }
        if (aKeys.size() != aValues.size()) { throw new IllegalArgumentException(KEYS_AND_VALUES_MUST_BE_THE_SAME_SIZE); }
        HashMap<K, V> result = new HashMap<>();
        for (int i = 0; i < aKeys.size(); i++) {
            // With duplicate keys, the later value wins and the map ends up smaller than the
            // lists.
            result.put(aKeys.get(i), aValues.get(i));
        }
        return result;
    }

    /** Zips keys and values
     *  @return map: keys=>values
     */
    public static <K, V> Map<K, V> zip(K[] aKeys, V[] aValues) {
        // Only the arrays themselves are checked; null elements are put into the HashMap as they
        // are.
        if (aKeys == null || aValues == null) { throw new IllegalArgumentException(KEYS_AND_VALUES_SHOULD_BE_NOT_NULL); }
        if (aKeys.length != aValues.length) { throw new IllegalArgumentException(KEYS_AND_VALUES_MUST_BE_THE_SAME_SIZE); }
        HashMap<K, V> result = new HashMap<>();
        for (int i = 0; i < aKeys.length; i++) {
            // With duplicate keys, the later value wins.
            result.put(aKeys[i], aValues[i]);
        }
        return result;
    }

    /** See String.join() about the delimiter.
     *  @param aKeys List of keys to pick
     */
    public static String joinValues(String aDelimiter, Map<String, Object> aMap, Collection<String> aKeys) {
        List<String> list = new ArrayList<>();
        // Every key in aKeys must map to a non-null value, because toString() is called on the
        // result of get().
        for (String key : aKeys) { list.add(aMap.get(key).toString()); }
        return String.join(aDelimiter, list);
    }

    /** key1=value1, key2=value2, ...
     *  @param aKeys List of keys to pick
     */
    public static String joinNameValues(Map<String, Object> aMap, Collection<String> aKeys) {
        List<String> list = new ArrayList<>();
        // Same rule as joinValues: each picked key needs a non-null value. Output looks like "a=1,
        // b=2", in aKeys order.
        for (String key : aKeys) { list.add(String.format("%s=%s", key, aMap.get(key).toString())); }
        return String.join(", ", list);
    }

    /** Compares values of two integer-keyed maps;
     *  returns True if the keys are equal and values differ by no more than aPrecision, False otherwise.
     */
    public static boolean compareDoubleMaps(Map<Integer, Double> aMap1, Map<Integer, Double> aMap2, double aPrecision) {
        if (aMap1 == null || aMap2 == null) { throw new IllegalArgumentException("Arguments can't be null"); }
        // Keys must match exactly; a key that is missing on either side fails before any values
        // are compared.
        if (!aMap1.keySet().equals(aMap2.keySet())) { return false; }
        for (Map.Entry<Integer,Double> entry : aMap1.entrySet()) {
            Integer key = entry.getKey();
            Double d1 = entry.getValue();
            Double d2 = aMap2.get(key);

            // to avoid null pointer exception - there may be null values
            boolean bothAreNull = (d1 == null) && (d2 == null);
            // A null paired with a null counts as a match; a null paired with a number does not.
            boolean oneIsNull = (d1 == null) || (d2 == null);

            if (!bothAreNull) {
                if (oneIsNull) { return false; }
                // The bound is inclusive: a difference exactly equal to aPrecision still passes.
                if (Math.abs(d1 - d2) > aPrecision) { return false; }
            }
        }

        return true;
    }

    /** Returns collection's elements in the default sorted order, delimited by comma-space. */
    public static <T extends Comparable<? super T>> String toStrSorted(Collection<T> aCol) {
        return toStrSorted(aCol, ", ");
    }

    /** Returns collection's elements in the default sorted order, delimited by the given delimiter. */
    public static <T extends Comparable<? super T>> String toStrSorted(Collection<T> aCol, String aDelimiter) {
        // Sorts a copy so the caller's collection is not reordered. Elements must be non-null for
        // natural-order sorting.
        ArrayList<T> sortedList = new ArrayList<T>(aCol);
        Collections.sort(sortedList);
        return CollectionUtils.toStr(sortedList, aDelimiter);
    }

    /** Returns a <i>SORTED</i> copy of the array as a string: a, b, c... Uses toStr().
     *  @return A sorted string
     */
    public static <T extends Comparable<? super T>> String toStrSorted(T[] a, String aDelimiter) {
        // Sorts a copy so the caller's array keeps its order; null elements cannot be sorted in
        // natural order.
        T[] sortedArray = Arrays.copyOf(a, a.length);
        Arrays.sort(sortedArray);
        return CollectionUtils.toStr(Arrays.asList(sortedArray), aDelimiter);
    }

    /** @return A string concatenated from elements of Collection, in SAME ORDER, with ", " delimiter */
    public static <T> String toStr(Collection<T> aCol) {
        return toStr(aCol, ", ");
    }

    /** @return A string concatenated from elements of Collection, in SAME ORDER, with specified delimiter. */
    public static <T> String toStr(Collection<T> aCol, String aDelimiter) {
        // A null collection gives the text "null" rather than an exception; an empty one gives
        // "[]".
        if (aCol == null) { return "null"; }
        StringBuilder b = new StringBuilder("[");
        boolean isFirst = true;
        for (T o : aCol) {
            if (!isFirst) { b.append(aDelimiter); }
            isFirst = false;
            // Null elements print as "null"; output is bracketed, e.g. [1, 2].
            if (o == null) { b.append("null"); } else { b.append(o); }
        }
        b.append("]");
        return b.toString();
    }

    /** @return A string concatenated from elements of Array, in SAME ORDER, with ", " delimiter */
    public static <T> String toStr(T[] aCol) {
        if (aCol == null) { return "null"; }
        StringBuilder b = new StringBuilder("[");
        boolean isFirst = true;
        for (T o : aCol) {
            if (!isFirst) { b.append(", "); }
            isFirst = false;
            if (o == null) { b.append("null"); } else { b.append(o); }
        }
        b.append("]");
        return b.toString();
    }

    /** @return A string concatenated from elements of array, in the SAME ORDER, with ", " delimiter */
    public static String toStr(double[] aCol) {
        if (aCol == null) { return "null"; }
        StringBuilder b = new StringBuilder("[");
        boolean isFirst = true;
        for (int i = 0; i < aCol.length; i++) {
            if (!isFirst) { b.append(", "); }
            isFirst = false;
            // Always six decimals, e.g. 0.5 becomes 0.500000. Without a Locale argument, the
            // default locale may make the decimal separator a comma.
            b.append(String.format("%.6f", aCol[i]));
        }
        b.append("]");
        return b.toString();
    }

    /** @return A string concatenated from elements of array, in the SAME ORDER, with ", " delimiter */
    public static String toStr(float[] aCol) {
        if (aCol == null) { return "null"; }
        StringBuilder b = new StringBuilder("[");
        boolean isFirst = true;
        for (int i = 0; i < aCol.length; i++) {
            if (!isFirst) { b.append(", "); }
            isFirst = false;
            // Same fixed six-decimal, default-locale format as the double[] version.
            b.append(String.format("%.6f", aCol[i]));
        }
        b.append("]");
        return b.toString();
    }

    /** @return A string concatenated from elements of array, in the SAME ORDER, with ", " delimiter */
    public static String toStr(int[] aCol) {
        if (aCol == null) { return "null"; }
        StringBuilder b = new StringBuilder("[");
        boolean isFirst = true;
        for (int i = 0; i < aCol.length; i++) {
            if (!isFirst) { b.append(", "); }
            isFirst = false;
            b.append(String.valueOf(aCol[i]));
        }
        b.append("]");
        return b.toString();
    }

    /** Convenience. A version of toStr() with comma as a delimiter */
    public static <K,V> String toStr(Map<K, V> aMap) {
        return toStr(aMap, ", ");
    }

    /** A version of toStr() with newline as a delimiter */
    public static <K,V> String toStrEnter(Map<K, V> aMap) {
        // Puts one entry per line using the platform line separator.
        return toStr(aMap, System.lineSeparator());
    }

    /** Simplest possible map-to-string method.
     *  @return a Pythonish representation ("{key1=value1, ...}") of a given map, <b>in iterator order</b>.
     *  Uses toString() for values and keys.
     */
    public static <K,V> String toStr(Map<K, V> aMap, String aDelimiter) {
        // Entries follow the map's iterator order, e.g. "{a=1, b=2}" with the default delimiter.
        if (aMap == null) { return "null"; }
        List<String> list = new ArrayList<>();
        for (Map.Entry<K,V> entry : aMap.entrySet()) {
            list.add(String.format("%s=%s", entry.getKey(), entry.getValue()));
        }
        return "{" + String.join(aDelimiter, list) + "}";
    }

    /** A version of toStrWithTypes() that sorts keys. */
    public static <K,V> String toStrWithTypesSorted(Map<K, V> aMap, String aDelimiter) {

        // The TreeMap copy sorts by the keys' natural order. Keys must be mutually comparable and
        // non-null, and a null map throws here instead of returning "null".
        Map<K, V> newMap = new TreeMap<K,V>(aMap);
        return toStrWithTypes(newMap, aDelimiter);
    }

    /** Simplest possible toString()-alike method. Values may be null.
    *  @return a Pythonish representation ("{key1 (type1) = value1, ...}") of a given map, <b>in iterator order</b>.
    *  Uses toString() for values and keys.
    */
    public static <K,V> String toStrWithTypes(Map<K, V> aMap, String aDelimiter) {
        if (aMap == null) { return "null"; }
        List<String> list = new ArrayList<>();
        for (Map.Entry<K,V> entry : aMap.entrySet()) {
            Object v = entry.getValue();
            // Null values are labelled "null" because there is no class to take a name from.
            // Example entry: "x (Integer) = 5".
            String theType = (v == null) ? "null" : v.getClass().getSimpleName();
            list.add(String.format("%s (%s) = %s", entry.getKey(), theType, v));
        }
        return "{" + String.join(aDelimiter, list) + "}";
    }
}
