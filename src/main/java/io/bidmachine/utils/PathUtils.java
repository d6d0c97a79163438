/*
 * Builds and takes apart path strings with plain string operations, never touching the file
 * system. Each public OS or Generic method passes a separator, either OS.getDirSlash() or "/", to
 * a private helper that does the work. The directory part keeps its trailing separator, so the
 * subdir and join helpers build on it without adding another. wildcardFilter takes only the name
 * after the last separator and matches it with StringUtils.wildcardMatch. The static block fills
 * validChars once, and getSafeFilename only reads it afterwards.
 */
package io.bidmachine.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PathUtils {

    /**
     * Characters that getSafeFilename copies unchanged; any other character is replaced.
     */
    private static Set<Character> validChars = null;

    static {
        validChars = new HashSet<>();

        // Hyphen, underscore, dot, parentheses and space are kept; only ASCII letters and digits
        // are added below, so accented or other non-ASCII letters are replaced.
        for (Character c : "-_.() ".toCharArray()) {
            validChars.add(c);
        }

        for (char c = 'A'; c <= 'Z'; c++) {
            validChars.add(c);
        }

        for (char c = 'a'; c <= 'z'; c++) {
            validChars.add(c);
        }

        for (char c = '0'; c <= '9'; c++) {
            validChars.add(c);
        }

    }

    private PathUtils() {
    }

    /**
     * Swaps each char that is not in validChars for one underscore, so the length is unchanged:
     * "a/b:c.txt" gives "a_b_c.txt", and a surrogate pair becomes "__". An empty name gives "",
     * and a null name throws NullPointerException.
     */
    public static String getSafeFilename(String aFilename) {

        StringBuilder result = new StringBuilder();

        for (int i = 0; i < aFilename.length(); i++) {

            char c = aFilename.charAt(i);

            if (validChars.contains(c)) {
                result.append(c);
            } else {
                result.append("_");
            }

        }

        return result.toString();
    }

    @SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
    private static String getOnlyDir(String aFullFilename, String aSlash) {

        // The +1 keeps the separator itself: "/path/to/f.txt" gives "/path/to/". With no
        // separator, lastIndexOf gives -1 and the result is "".
        int i = aFullFilename.lastIndexOf(aSlash);

        if ( i >= 0 ) {
            return aFullFilename.substring(0, i+1);
        }

        return "";
    }

    @SuppressWarnings("unused")
    public static String getOnlyDirOS(String aFullFilename ) {
        return getOnlyDir(aFullFilename, OS.getDirSlash());
    }

    @SuppressWarnings("unused")
    public static String getOnlyDirGeneric(String aFullFilename ) {
        return getOnlyDir(aFullFilename, "/");
    }

    @SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
    private static String getSubdirAtFileDir(String aFullFilename, String aSubdir, String aSlash) {
        // No separator is inserted because dir already ends with one; if aFullFilename has no
        // separator, the result is just aSubdir.
        String dir = getOnlyDir(aFullFilename, aSlash);
        return dir + aSubdir;
    }

    /**
     * Replaces the file name in aFullFilename with aSubdir, keeping the directory part including its trailing slash.
     *
     * @param aFullFilename /path/to/filename.txt
     * @param aSubdir       other/stuff
     * @return /path/to/other/stuff
     */
    public static String getSubdirAtFileDirOS(String aFullFilename, String aSubdir) {
        return getSubdirAtFileDir(aFullFilename, aSubdir, OS.getDirSlash());
    }

    @SuppressWarnings("unused")
    public static String getSubdirAtFileDirGeneric(String aFullFilename, String aSubdir) {
        return getSubdirAtFileDir(aFullFilename, aSubdir, "/");
    }

    @SuppressWarnings("WeakerAccess")
    private static String joinPath(String aPath1, String aPath2, String aSlash) {

        // A separator is added only when aPath1 is non-empty and does not already end with one:
        // "a"+"b" gives "a/b", "a/"+"b" gives "a/b", ""+"b" gives "b". A leading separator on
        // aPath2 is not checked, so "a"+"/b" gives "a//b".
        String end = aSlash;

        if ( aPath1.isEmpty() || aPath1.endsWith(aSlash) ) {
            end = "";
        }

        return aPath1+end+aPath2;
    }

    /**
     * Join file paths, adding the OS directory separator as needed
     *
     * @param aPath1 file path
     * @param aPath2 additional file path
     * @return aPath1 + separator + aPath2
     */
    @SuppressWarnings("unused")
    public static String joinPathOS(String aPath1, String aPath2) {
        return joinPath(aPath1, aPath2, OS.getDirSlash());
    }

    @SuppressWarnings("unused")
    public static String joinPathOS(String aPath1, String aPath2, String aPath3) {
        String slash = OS.getDirSlash();
        // The two-part rule is applied twice, left to right, so each join decides its separator on
        // its own.
        return joinPath(joinPath(aPath1, aPath2, slash), aPath3, slash);
    }

    @SuppressWarnings("unused")
    public static String joinPathGeneric(String aPath1, String aPath2) {
        return joinPath(aPath1, aPath2, "/");
    }

    @SuppressWarnings("unused")
    public static String joinPathGeneric(String aPath1, String aPath2, String aPath3) {
        return joinPath(joinPath(aPath1, aPath2, "/"), aPath3, "/");
    }

    @SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
    private static String getOnlyName(String aFullFilePath, String aSlash) {

        // Returns everything after the last separator, so "/path/to/f.txt" gives "f.txt", and a
        // path that ends in a separator gives "".
        if (!aFullFilePath.contains(aSlash)) {
            return aFullFilePath;
        }

        return aFullFilePath.substring(aFullFilePath.lastIndexOf(aSlash)+1);
    }

    @SuppressWarnings("unused")
    public static String getOnlyNameOS(String aFullFilePath) {
        return getOnlyName(aFullFilePath, OS.getDirSlash());
    }

    public static String getOnlyNameGeneric(String aFullFilePath) {
        return getOnlyName(aFullFilePath, "/");
    }

    /**
     *
     * @param aStringCollection collection of file paths
     * @param aWildcard string wildcard to compare against just the file name
     * @return a list of items out of string collection that match the wildcard
     */
    private static List<String> wildcardFilter(Collection<String> aStringCollection, String aWildcard, String aSlash) {

        List<String> result = new ArrayList<>();

        for (String file : aStringCollection) {
            // When there is no separator, lastIndexOf gives -1 and +1 gives 0, so the whole string
            // is used with no special case.
            String fileNameOnly = file.substring(file.lastIndexOf(aSlash)+1);
            // Only the name is tested, but the full path is kept, in the collection's iteration
            // order. For example, "*.txt" keeps "/a/x.txt" and drops "/a.txt/y".
            if ( StringUtils.wildcardMatch( fileNameOnly, aWildcard) ) {
                result.add(file);
            }
        }

        return result;
    }

    @SuppressWarnings("unused")
    public static List<String> wildcardFilterOS(Collection<String> aStringCollection, String aWildcard) {
        return wildcardFilter(aStringCollection, aWildcard, OS.getDirSlash());
    }

    @SuppressWarnings("unused")
    public static List<String> wildcardFilterGeneric(Collection<String> aStringCollection, String aWildcard) {
        return wildcardFilter(aStringCollection, aWildcard, "/");
    }
}
