/*
 * Checks small utilities: HexParser reading float and double values from hex text,
 * StringUtils.wildcardMatch on whole names, and CheckedHashMap's strict put, get, overwrite and
 * remove rules. It also checks MathUtils sum, mean, deviation and median on int arrays whose sum
 * leaves the int range.
 */
package io.bidmachine.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void hexParserReadsLittleEndianAfterTheSlash() {
        assertEquals(1.0f, HexParser.parseFloat("0000803f"));
        // A prefix ending in a slash is skipped before parsing.
        assertEquals(0.1f, HexParser.parseFloat("/cdcccc3d"));
        assertEquals(1.0, HexParser.parseDouble("x/000000000000f03f"));
        // Blank input gives null.
        assertNull(HexParser.parseFloat(" "));
        // The digit count must fit the type exactly: ten digits for a float, or eight for a
        // double, throw.
        assertThrows(NumberFormatException.class, () -> HexParser.parseFloat("0000803f00"));
        assertThrows(NumberFormatException.class, () -> HexParser.parseDouble("0000803f"));
    }

    @Test
    void wildcardMatchesWholeNames() {
        // * matches any run of characters including none, and ? matches exactly one.
        assertTrue(StringUtils.wildcardMatch("cuts__inter.csv", "cuts*.csv"));
        assertTrue(StringUtils.wildcardMatch("cuts.csv", "cuts*.csv"));
        assertTrue(StringUtils.wildcardMatch("aab", "*ab"));
        assertTrue(StringUtils.wildcardMatch("ab", "a?**"));
        assertFalse(StringUtils.wildcardMatch("model_a.cbm", "*.csv"));
        // The pattern must cover the whole name, so a trailing .bak fails, and an empty pattern
        // matches no non-empty name.
        assertFalse(StringUtils.wildcardMatch("cuts.csv.bak", "cuts*.csv"));
        assertFalse(StringUtils.wildcardMatch("a", ""));
    }

    @Test
    void checkedHashMapRefusesSilentOverwritesAndMissingKeys() {
        CheckedHashMap<String, Object> m = new CheckedHashMap<>();
        // A null value still counts as present, so the next put throws.
        m.put("a", null);
        assertThrows(IllegalArgumentException.class, () -> m.put("a", 1));
        // get, overwrite and remove on a missing key throw rather than returning null or
        // inserting, and a null key is refused.
        assertThrows(IllegalArgumentException.class, () -> m.get("b"));
        assertThrows(IllegalArgumentException.class, () -> m.overwrite("b", 1));
        assertThrows(IllegalArgumentException.class, () -> m.remove("b"));
        assertThrows(IllegalArgumentException.class, () -> m.putOrOverwrite(null, 1));
        // putIfNotExists keeps the existing null, while overwrite replaces it.
        m.putIfNotExists("a", 2);
        assertNull(m.get("a"));
        m.overwrite("a", 3);
        m.putOrOverwrite("b", 4);
        assertEquals(3, m.get("a"));
        assertEquals(4, m.get("b"));
    }

    @Test
    void sumMeanStdAndMedianAddPastTheIntRange() {
        // Each value fits an int but their sum 4.0e9 is past Integer.MAX_VALUE, so the sum must be
        // kept in a wider type for this result.
        Triple<Double, Double, Double> r = MathUtils.sumMeanStd(new int[] {2_000_000_000, 2_000_000_000});
        assertEquals(4.0e9, r.x);
        assertEquals(2.0e9, r.y);
        assertEquals(0.0, r.z);
        // The median gets its own array literal, and averaging the two middle values must not
        // overflow either.
        assertEquals(2.0e9, MathUtils.medianWithArrayOverwrite(new int[] {2_000_000_000, 2_000_000_000}));
    }
}
