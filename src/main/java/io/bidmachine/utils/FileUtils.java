package io.bidmachine.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/** File tasks. */
public class FileUtils {

    /** Constructor. */
    private FileUtils() {}

    /** Populates the array with file names, in the same order as files.
     *  It's a prelim step for various File tasks.
     */
    private static String[] getFileNames(File[] aFiles) {
        // Output is in the same order as the input array, so the two arrays can be indexed
        // together.
        String[] result = new String[aFiles.length];
        int i = 0;
        for(File f : aFiles) { result[i++] = f.getName(); }
        return result;
    }

    /** Populates the array with file absolute pathes, in the same order as files.
     *  It's a prelim step for various File tasks.
     */
    private static String[] getAbsolutePaths(File[] aFiles) {
        String[] result = new String[aFiles.length];
        int i = 0;
        for(File f : aFiles) { result[i++] = f.getAbsolutePath(); }
        return result;
    }

    /** List files in a directory by a wildcard pattern, e.g. *.txt
     *
     * @param aDir Unchecked, if doesn't exist, returns an empty array.
     * @param aWildcardPattern Matched against the file names only, e.g. *.txt
     * @return Array of files that match the pattern. If none, returns an empty array.
     *   Never NULL.
     */
    public static File[] listFilesWildcard(final String aDir, String aWildcardPattern) {
        File dir = new File(aDir);
        // Only the bare file name is matched, never the directory part. Commons IO wildcardMatch
        // with two arguments is case-sensitive.
        File[] result = dir.listFiles( (aFileDir, aFileName) -> FilenameUtils.wildcardMatch(aFileName, aWildcardPattern) );

        // If a non-existing path is specified, this returns null, and we don't want it
        if (result == null) {
            // File.listFiles also returns null when the path is not a directory or cannot be read,
            // so all of these cases yield an empty array. The order of the files is not
            // guaranteed.
            return new File[0];
        }

        return result;
    }

    /** List files in a directory by a wildcard pattern, e.g. *.txt
     *  @param aDir Unchecked, if doesn't exist, returns an empty array.
     *  @param aWildcardPattern Matched against the file names only, e.g. *.txt
     *  @return Absolute paths of files that match the pattern. If none, returns an empty array.
     *    Never NULL.
     */
    public static String[] listFilesAbsolutePathWildcard(final String aDir, String aWildcardPattern) {
        return getAbsolutePaths(listFilesWildcard(aDir, aWildcardPattern));
    }

    /** List files in a directory by a regex pattern. For DOS-style, see listFilesWildcard().
     *  @param aDir Unchecked, if doesn't exist, returns an empty array.
     *  @param aRegexPattern Must match the whole file name (without the directory).
     *  @return Array of files that match the pattern. If none, returns an empty array.
     *    Never NULL.
     */
    public static File[] listFilesRegex(final String aDir, String aRegexPattern) {
        File dir = new File(aDir);
        // The pattern is compiled once, outside the filter, rather than once per file. A malformed
        // regex throws PatternSyntaxException before the directory is read.
        Pattern p = Pattern.compile(aRegexPattern);
        // matches() requires the whole name to match: "a.*\.txt" accepts "ab.txt" but not
        // "x_ab.txt".
        File[] result = dir.listFiles( (aFileDir, aFileName) -> p.matcher(aFileName).matches() );

        // If a non-existing path is specified, this returns null, and we don't want it
        if (result == null) {
            // A null from listFiles (missing path, not a directory, or unreadable) becomes an
            // empty array.
            return new File[0];
        }

        return result;
    }

    /** List files in a directory by a regex pattern. For DOS-style, see listFilesWildcard().
     *  @param aDir Unchecked, if doesn't exist, returns an empty array.
     *  @param aRegexPattern Must match the whole file name (without the directory).
     *  @return Absolute paths of files that match the pattern. If none, returns an empty array.
     *    Never NULL.
     */
    public static String[] listFilesAbsolutePathRegex(final String aDir, String aRegexPattern) {
        return getAbsolutePaths(listFilesRegex(aDir, aRegexPattern));
    }

    /** List files in a directory by a regex pattern. For DOS-style, see listFilesWildcard().
     *  @param aDir Unchecked, if doesn't exist, returns an empty array.
     *  @param aRegexPattern Must match the whole file name (without the directory).
     *  @return Names of files that match the pattern. If none, returns an empty array.
     *    Never NULL.
     */
    public static String[] listFilesNamesRegex(final String aDir, String aRegexPattern) {
        return getFileNames(listFilesRegex(aDir, aRegexPattern));
    }

    /** @return TRUE if the file exists, not a directory, FALSE otherwise. */
    public static boolean fileExists(String aFileFullName) {
        File file = new File(aFileFullName);
        return file.exists() && file.isFile();
    }

    /** @return TRUE if the directory exists, not a normal file, FALSE otherwise. */
    public static boolean dirExists(String aDir) {
        File file = new File(aDir);
        return file.exists() && file.isDirectory();
    }

    /** Deletes the file.
     *  @throws IOException if the file doesn't exist or can't be deleted.
     */
    public static void deleteFile(String aFullFilePath) throws IOException {
        // Files.delete also removes an empty directory; it throws for a missing path or a
        // non-empty directory.
        Files.delete(Paths.get(aFullFilePath));
    }

    /** Deletes the file. File.delete() doesn't throw an exception if a directory isn't empty.
    *  Files.delete() does throw, that's why it's used here instead.
    *  @throws IOException if the file doesn't exist or can't be deleted.
    */
    public static void deleteFile(File aFile) throws IOException {
       // The absolute path resolves a relative File against the working directory, the same as
       // File itself would.
       Files.delete(Paths.get(aFile.getAbsolutePath()));
    }
}
