/*
 * Stand-alone string helpers with no shared state: CR/LF stripping, wildcard and regex matching,
 * UUID strings, blank checks, joining and lowercasing. PathUtils.wildcardFilter relies on
 * wildcardMatch.
 */
package io.bidmachine.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class StringUtils {

    private StringUtils() {
    }

    public static String removeCRLF(String aString) {
        // Each CR and each LF is removed on its own, so "\r\n" pairs and lone breaks both go,
        // while tabs and spaces stay.
        return aString.replaceAll("\\r|\\n", "");
    }

    // '?' matches any single character, '*' matches any sequence (backtracking to the last '*')
    public static boolean wildcardMatch(String aStr, String aPattern) {

        // i walks aStr and j walks aPattern. starIndex holds the last '*' seen, and iIndex holds
        // the aStr position where that star's match ends; -1 means no star yet.
        int i = 0;
        int j = 0;
        int starIndex = -1;
        int iIndex = -1;

        while (i < aStr.length()) {
            if (j < aPattern.length() && (aPattern.charAt(j) == '?' || aPattern.charAt(j) == aStr.charAt(i))) {
                ++i;
                ++j;
            } else if (j < aPattern.length() && aPattern.charAt(j) == '*') {
                // A new star first matches nothing; only j moves past it.
                starIndex = j;
                iIndex = i;
                j++;
            } else if (starIndex != -1) {
                // On a mismatch after a star, the star takes one more character and matching
                // restarts after it. For "abc" against "a*c", 'b' fails against 'c', so the star
                // takes 'b' and 'c' then matches.
                j = starIndex + 1;
                i = iIndex + 1;
                iIndex++;
            } else {
                return false;
            }
        }

        // Once aStr is used up, only trailing stars can still match empty: "ab" against "ab*" is
        // true, but against "abc" it is false.
        while (j < aPattern.length() && aPattern.charAt(j) == '*') {
            j++;
        }

        return j == aPattern.length();
    }

    @SuppressWarnings("unused")
    public static boolean regexMatch(String aStr, String aRegexPattern) {

        // The pattern is compiled on every call, and matches() requires the whole string to match,
        // not just a part.
        Pattern p = Pattern.compile(aRegexPattern);
        return p.matcher(aStr).matches();
    }

    public static List<String> asList(String ... aStringArray) {
        // Returns a new ArrayList sized to the arguments; unlike Arrays.asList, it can grow.
        List<String> result = new ArrayList<>(aStringArray.length);
        Collections.addAll(result, aStringArray);
        return result;
    }

    public static String newGuid() {
        return UUID.randomUUID().toString();
    }

    @SuppressWarnings("unused")
    public static String newGuidHash() {
        // Gives at most 8 hex digits from the String hash of a random UUID, so clashes are far
        // likelier than with the full UUID.
        return Integer.toHexString(StringUtils.newGuid().hashCode());
    }

    @SuppressWarnings("WeakerAccess")
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmptyOrSpace(String s) {
        // trim drops leading and trailing characters up to U+0020, so "  \t" counts as empty.
        return s == null || s.trim().isEmpty();
    }

    public static String coalesce(String ... aValues) {

        // Returns the first value that is not null or blank, as given and not trimmed; the result
        // is null when every value is blank or no values are passed.
        for (String val : aValues) {

            if ( !isNullOrEmptyOrSpace(val) ) {
                return val;
            }
        }

        return null;
    }

    @SuppressWarnings("WeakerAccess")
    public static String join(Enumeration<String> aStrings, String aSeparator) {

        StringBuilder result = new StringBuilder();
        boolean firstLine = true;

        while (aStrings.hasMoreElements()) {
            String s = aStrings.nextElement();

            // The separator goes only before each element after the first, so there is none at
            // either end, and an empty enumeration gives "".
            if ( !firstLine ) {
                result.append(aSeparator);
            }
            firstLine = false;

            result.append(s);
        }


        return result.toString();
    }

    @SuppressWarnings("unused")
    public static String lowercase(String str) {

        if ( isNullOrEmptyOrSpace(str) ) {
            return str;
        }

        // toLowerCase() uses the default locale; null and blank strings are returned as given
        // above.
        return str.toLowerCase();
    }

    public static boolean isUserIdEmpty(String aId) {

        if ( aId == null ) {
            return true;
        }

        for (int i = 0; i < aId.length(); i++) {
            char c = aId.charAt(i);
            // Only '0', '-' and space count as filler: "0-0 0" and "" give true, while "0a" gives
            // false.
            if ( c == '0' || c == '-' || c == ' ' ) continue;
            return false;
        }

        return true;
    }
}
