/*
 * Checks that the zip and 7z providers behind ArchiveConfigProvider show the same tree: files and
 * folders listed under a folder by glob and depth, and entries opened by path. The first test runs
 * both over the test bundle in its two formats; the second writes both formats with one file at
 * the root and one in a folder.
 */
package io.bidmachine.config.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.bidmachine.config.exceptions.ConfigProviderException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveConfigProviderTest {

    @Test
    void bothArchivesListAndReadTheSameTree() throws IOException {
        // Both providers share every expected list, so the two bundles must hold the same tree.
        for (ArchiveConfigProvider p : List.of(new ZipConfigProvider("src/test/resources/bundle_20240115_103000.zip"),
                new SevenZConfigProvider("src/test/resources/bundle_20240115_103000.7z"))) {
            // Listed names are full archive paths with the folder included, not names relative to
            // the folder given.
            assertEquals(List.of("lookups/apps.csv", "lookups/geo.csv"), p.listFiles("lookups", "*.csv"));
            // depth 2: the files one folder below, in folder order
            assertEquals(List.of("lookups/apps.csv", "lookups/geo.csv", "other/cuts__inter.csv"), p.listFiles("", "*.csv", 2));
            // An empty folder name stands for the archive root.
            assertEquals(List.of("lookups", "models", "other"), p.listDirs("", "*"));
            assertEquals(List.of(), p.listFiles("nothing", "*"));
            // Depth 0 is refused with ConfigProviderException instead of giving an empty listing.
            assertThrows(ConfigProviderException.class, () -> p.listFiles("", "*", 0));
            // The leading slash is accepted and names the same entry as other/cuts__inter.csv; 12
            // bytes cover the header line and the first cell.
            try (InputStream in = p.getInputStream("/other/cuts__inter.csv")) {
                assertEquals("flr\ncdcccc3d", new String(in.readNBytes(12), StandardCharsets.UTF_8));
            }
            // A path with no entry throws instead of returning null.
            assertThrows(ConfigProviderException.class, () -> p.getInputStream("other/cuts.csv"));
        }
    }

    @Test
    void aFileAtTheArchiveRootIsListedAndRead(@TempDir Path aDir) throws IOException {
        byte[] content = "root".getBytes(StandardCharsets.UTF_8);
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(aDir.resolve("root.zip").toFile())) {
            for (String name : List.of("readme.txt", "a/b.txt")) {
                out.putArchiveEntry(new ZipArchiveEntry(name));
                out.write(content);
                out.closeArchiveEntry();
            }
        }
        try (SevenZOutputFile out = new SevenZOutputFile(aDir.resolve("root.7z").toFile())) {
            for (String name : List.of("readme.txt", "a/b.txt")) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(name);
                out.putArchiveEntry(entry);
                out.write(content);
                out.closeArchiveEntry();
            }
        }
        for (ArchiveConfigProvider p : List.of(new ZipConfigProvider(aDir.resolve("root.zip").toString()),
                new SevenZConfigProvider(aDir.resolve("root.7z").toString()))) {
            assertEquals(List.of("readme.txt"), p.listFiles("", "*"));
            // Neither archive has an entry for folder a itself, so listDirs finds it from the path
            // a/b.txt, and listFiles at the root leaves that file out.
            assertEquals(List.of("a"), p.listDirs("", "*"));
            assertEquals(List.of("a/b.txt"), p.listFiles("a", "*"));
            try (InputStream in = p.getInputStream("readme.txt")) {
                assertEquals("root", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
