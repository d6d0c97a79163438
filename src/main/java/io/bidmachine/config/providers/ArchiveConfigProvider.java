/*
 * Base for providers that serve configuration resources from one archive file. The constructor
 * checks that the path names an existing non-directory file and then calls the subclass's
 * scanArchive, which fills dirFullPathMap and fileFullPathMap. Both maps key a parent directory
 * path, with "" as the root, to the sorted full paths of its direct children, and every listing
 * answer comes from these maps alone. scanArchive runs inside this constructor, before subclass
 * constructor bodies, so subclasses must create their own state inside scanArchive.
 */
package io.bidmachine.config.providers;

import io.bidmachine.config.exceptions.ConfigProviderException;
import io.bidmachine.utils.PathUtils;
import io.bidmachine.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to files inside .zip and .7z archives. The concrete implementation depends on the provider's class.
 */
public abstract class ArchiveConfigProvider implements ConfigProvider {
    /**
     * When the archive's name matches this pattern, getVersion returns characters 7 to 21, e.g.
     * "bundle_12345678_123456.zip" gives "12345678_123456"; other names are returned whole.
     */
    protected static final String REGEX_BUNDLE = "bundle_\\d{8}_\\d{6}\\.(zip|7z)";

    protected static final Logger log = LoggerFactory.getLogger(ArchiveConfigProvider.class);
    protected static final String INTERNAL_SLASH = "/";
    protected final String arcFile;
    /**
     * Parent path to the full paths of its direct subdirectories; TreeSet keeps them sorted and
     * drops duplicates, so registering a directory again is harmless.
     */
    protected final TreeMap<String, TreeSet<String>> dirFullPathMap = new TreeMap<>();
    /**
     * Parent path to the full paths of files directly inside it, e.g. "a" to {"a/x.json"} and ""
     * to root files.
     */
    protected final TreeMap<String, TreeSet<String>> fileFullPathMap = new TreeMap<>();

    /**
     * Adds aValue under aKey, creating the set on the key's first use.
     */
    protected void putIntoMap(TreeMap<String, TreeSet<String>> aMap,
                              String aKey,
                              String aValue) {
        aMap.computeIfAbsent(aKey, x -> new TreeSet<>());
        aMap.get(aKey).add(aValue);
    }

    /**
     * Registers every prefix of the path under its parent, e.g. "a/b/c" adds "" to "a", "a" to
     * "a/b" and "a/b" to "a/b/c". Callers must strip any trailing slash first.
     */
    protected void putDirToMap(String aDirName) {
        if (aDirName.endsWith(INTERNAL_SLASH)) {
            throw new IllegalArgumentException("Dir name should not end with "+INTERNAL_SLASH);
        }
        String[] parts = aDirName.split(INTERNAL_SLASH);
        String parent = "";
        for (int i = 0; i < parts.length; i++) {
            // Children of the root carry no leading slash, so the separator is only added once the
            // parent is non-empty.
            String child = ("".equals(parent) ? "" : parent + INTERNAL_SLASH) + parts[i];
            putIntoMap(this.dirFullPathMap, parent, child);
            parent = child;
        }
    }

    private boolean isConsistent(String aFileName) {
        //TODO find real implementation

        log.info("Archive is consistent");
        return true;

    }

    /**
     * Scans the archive and indexes its directories and files.
     */
    protected abstract void scanArchive(String aArchiveFilename);

    public ArchiveConfigProvider(String aArcPath) {
        this.arcFile = aArcPath;
        File file = new File(arcFile);
        if (!file.exists()) {
            throw new ConfigProviderException(String.format("The file  %s doesn't exist", arcFile));
        } else if (file.isDirectory()) {
            throw new ConfigProviderException(String.format("The file or directory %s is a directory, but not a file", arcFile));
        } else if (!isConsistent(arcFile)) {
            throw new ConfigProviderException(String.format("The file %s is inconsistent", arcFile));
        }
        // Runs last, so scanArchive may assume an existing regular file.
        scanArchive(this.arcFile);
    }

    /**
     * An unknown directory yields an empty list rather than null.
     */
    private List<String> listItems(Map<String, TreeSet<String>> aMap, String aResourceDir, String aWildcard) {
        TreeSet<String> items = aMap.get(aResourceDir);
        if (items == null) {
            return Collections.emptyList();
        } else {
            return PathUtils.wildcardFilterGeneric(items, aWildcard);
        }
    }

    /**
     * Lists the subdirectories of the given directory that match the wildcard pattern.
     */
    @Override
    public List<String> listDirs(String aResourcePath, String aWildcardPattern) {
        return listItems(this.dirFullPathMap, aResourcePath, aWildcardPattern);
    }

    @Override
    public String getVersion() {
        var fileName = PathUtils.getOnlyNameOS(arcFile);
        if (!StringUtils.regexMatch(fileName, REGEX_BUNDLE)) {
            return fileName;
        }
        return PathUtils.getOnlyNameOS(arcFile).substring(7, 22);
    }

    @Override
    public String getSubdirNearResource(String aResourceName, String aSubdir) {
        return PathUtils.getSubdirAtFileDirGeneric(aResourceName, aSubdir);
    }

    /**
     * Finds matching resources inside dirs of certain depth and return their full paths.
     */

    @Override
    public List<String> listFiles(String aResourcePath,
                                  String aWildcardPattern,
                                  int aDepth) {


        // Depth 1 lists files directly in aResourcePath; depth n lists files exactly n-1 directory
        // levels below it, e.g. depth 2 from "a" lists the files in each "a/x" but not those in
        // "a". The wildcard filters only files, and subdirectories are walked with "*" in sorted
        // order.
        if (aDepth < 1) {
            throw new ConfigProviderException(String.format("Depth %s cannot be less than 1", aDepth));
        }
        if (aDepth == 1) {
            return this.listFiles(aResourcePath, aWildcardPattern);
        }
        List<String> result = new ArrayList<>();
        for (String subdir : listDirs(aResourcePath, "*")) {
            result.addAll(listFiles(subdir, aWildcardPattern, aDepth - 1));
        }
        return result;
    }

    @Override
    public String getResourceInDir(String aResourceDirName, String aResourceName) {
        return PathUtils.joinPathGeneric(aResourceDirName, aResourceName);
    }

    @Override
    public List<String> listFiles(String aResourceDir, String aWildcard) {
        return listItems(this.fileFullPathMap, aResourceDir, aWildcard);
    }

}
