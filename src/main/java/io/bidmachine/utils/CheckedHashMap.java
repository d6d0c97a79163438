package io.bidmachine.utils;

import java.util.HashMap;
import java.util.Map;

/** Extends HashMap, where you specify how you overwrite existing keys:
 *  by default it's not allowed (you will get an exception), but you can use
 *  one of the overwrite() or putOrOverwrite() methods.<p>
 *
 *  Get of missing key throws an exception, so does a remove of missing key.
 *  In case you <i>do</i> wish NOT to throw on an existing key, use putIfNotExists()
 *  or putOrOverwrite().
 */
public class CheckedHashMap<K, V> extends HashMap<K, V> implements Map<K, V> {

    private static final String KEY_CANT_BE_NULL = "The key cannot be null";

    /** Constructs an empty map. */
    public CheckedHashMap() {}

    /** Constructs a map via Map copy. */
    public CheckedHashMap(Map<? extends K, ? extends V> aMap) { super(aMap); }

    /** Will throw an exception if the key exists! */
    @Override
    public V put(K aKey, V aValue) {
        // Checked through containsKey, so a key already mapped to null still counts as existing
        // and is rejected.
        if (aKey == null) { throw new IllegalArgumentException(KEY_CANT_BE_NULL); }
        if (this.containsKey(aKey)) {
            throw new IllegalArgumentException(
              String.format("The key %s already exists in the map.", aKey));
        }
        // Returns null here, since the key was just shown to be absent.
        return super.put(aKey, aValue);
    }

    /** Puts only if the key doesn't exist. */
    public void putIfNotExists(K aKey, V aValue) {
        if (aKey == null) { throw new IllegalArgumentException(KEY_CANT_BE_NULL); }
        // Goes through super.put because this.put would throw on the existing-key path.
        if (!this.containsKey(aKey)) { super.put(aKey, aValue); }
    }

    /** Will throw an exception if the key doesn't exist! */
    public V overwrite(K aKey, V aValue) {
        if (aKey == null) { throw new IllegalArgumentException(KEY_CANT_BE_NULL); }
        if (!this.containsKey(aKey)) {
            throw new IllegalArgumentException(
              String.format("The key %s doesn't exist in the map.", aKey));
        }
        // Goes through super.put because this.put would throw for an existing key; returns the
        // replaced value.
        return super.put(aKey, aValue);
    }

    /** Same as overwrite() or put(), whichever applies. */
    public V putOrOverwrite(K aKey, V aValue) {
        if (aKey == null) { throw new IllegalArgumentException(KEY_CANT_BE_NULL); }
        // Returns the previous value, or null if the key was new.
        return super.put(aKey, aValue);
    }

    /**
     * Throws for null or missing keys, so a null return only means the stored value itself is
     * null.
     */
    @Override
    public V get(Object aKey) {
        if (aKey == null) {
          throw new IllegalArgumentException(KEY_CANT_BE_NULL);
        }
        if (!this.containsKey(aKey)) {
            throw new IllegalArgumentException(
              String.format("The key %s is not found.", aKey));
        }
        return super.get(aKey);
    }

    /** Throws if the key doesn't exist. */
    @Override
    public V remove(Object aKey) {
        if (aKey == null) {
            throw new IllegalArgumentException(KEY_CANT_BE_NULL);
        }
        if (!this.containsKey(aKey)) {
            throw new IllegalArgumentException(
              String.format("Cannot remove key %s because it doesn't exist", aKey));
        }
        // Returns the removed value, which may be null if null was stored.
        return super.remove(aKey);
    }
}
