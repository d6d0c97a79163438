/*
 * Serves resources from a 7z archive through Commons Compress. scanArchive, called from the base
 * constructor, opens the archive once, stores the SevenZFile handle and indexes every entry.
 * Directory paths go into the base class's directory map, and files go into the file map and into
 * arcEntryMap, keyed by full path. getInputStream later looks entries up by that path and reads
 * them through the stored handle.
 */
package io.bidmachine.config.providers;

import io.bidmachine.config.exceptions.ConfigProviderException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This provider enumerates and reads data from resources inside a 7z archive.
 */
public class SevenZConfigProvider extends ArchiveConfigProvider implements ConfigProvider {

    private static final Logger log = LoggerFactory.getLogger(SevenZConfigProvider.class);


    /**
     * Opened in scanArchive and reused by every getInputStream call.
     */
    private SevenZFile arcFileHandle;
    /**
     * Full entry path, without a leading slash, to its entry. It is created in scanArchive because
     * that method runs before this class's constructor body.
     */
    private Map<String, SevenZArchiveEntry> arcEntryMap;

    /**
     * Initialize this provider by the path to a 7z archive.
     */
    public SevenZConfigProvider(String aArcPath) {
        super(aArcPath);
    }

    private void putEntryIntoMap(SevenZArchiveEntry aEntry) {
        boolean isDir = aEntry.isDirectory();
        String name = aEntry.getName();
        // The trailing slash is stripped because putDirToMap rejects it.
        if (isDir) {
            if (name.endsWith(INTERNAL_SLASH)) {
                name = name.substring(0, name.length() - 1);
            }
            putDirToMap(name);
        } else {
            // Splits at the last slash. Example: "a/b/c.json" gives dirName "a/b" and fileName
            // "c.json". A name without a slash lies at the root, the dirName "".
            int i = name.lastIndexOf('/');
            String dirName = i < 0 ? "" : name.substring(0, i);
            // Root files register no directory; the file map still keys them under "".
            if (i >= 0) {
                putDirToMap(dirName);
            }
            String fileName = name.substring(i + 1);
            // Always equals name itself, since the split only cuts at a slash and rejoins with
            // one, so entries are keyed by their archive names.
            final String fileFullPath = i < 0 ? fileName : dirName + INTERNAL_SLASH + fileName;

            putIntoMap(fileFullPathMap, dirName, fileFullPath);
            // A later entry with the same path replaces an earlier one.
            arcEntryMap.put(fileFullPath, aEntry);

        }
    }

    protected void scanArchive(String aArchiveFilename) {
        this.arcEntryMap = new TreeMap<>();
        log.info(String.format("Configuration will be loaded from %s", aArchiveFilename));
        // The extension is checked before opening, so a wrong name fails without reading the file.
        if (!aArchiveFilename.endsWith(".7z")) {
            throw new IllegalArgumentException(String.format("The file name must end with '.7z', but unfortunately it is %s", aArchiveFilename));
        }
        try {
            this.arcFileHandle = SevenZFile.builder()
                    .setFile(aArchiveFilename).get();
        } catch (IOException ex) {
            throw new ConfigProviderException(String.format("Error opening the 7z file %s: %s", aArchiveFilename, ex.getMessage()), ex);
        }
        for (SevenZArchiveEntry e : arcFileHandle.getEntries()) {
            this.putEntryIntoMap(e);
        }

    }


    @Override
    public InputStream getInputStream(String aResourceName) {
        String resourceName = aResourceName;
        // A single leading slash is removed, so "/a/b.json" finds the key "a/b.json".
        if (resourceName.startsWith(INTERNAL_SLASH)) {
            resourceName = resourceName.substring(1);
        }
        try {

            final SevenZArchiveEntry entry = this.arcEntryMap.get(resourceName);
            if (entry == null) {
                // ConfigProviderException is unchecked here, as the method declares no throws, so
                // the IOException catch does not wrap it.
                throw new ConfigProviderException(String.format("There are no entry named %s in the 7z file %s", aResourceName, this.arcFile));
            }
            // Each call opens a new stream on the shared handle with a 131072-byte (128 * 1024)
            // buffer; the caller must close it.
            return new BufferedInputStream(this.arcFileHandle.getInputStream(entry), 128 * 1024);
        } catch (IOException ex) {
            throw new ConfigProviderException(String.format("Error reading the 7z file %s: %s", this.arcFile, ex.getMessage()), ex);
        }
    }


    @Override
    public String toString() {
        return String.format("SevenZConfigProvider{arcFile='%s'}", this.arcFile);
    }

}
