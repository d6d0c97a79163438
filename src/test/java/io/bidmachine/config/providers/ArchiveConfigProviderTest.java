package io.bidmachine.config.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.bidmachine.config.exceptions.ConfigProviderException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class ArchiveConfigProviderTest {

    @Test
    void bothArchivesListAndReadTheSameTree() throws IOException {
        for (ArchiveConfigProvider p : List.of(new ZipConfigProvider("src/test/resources/bundle_20240115_103000.zip"),
                new SevenZConfigProvider("src/test/resources/bundle_20240115_103000.7z"))) {
            assertEquals(List.of("lookups/apps.csv", "lookups/geo.csv"), p.listFiles("lookups", "*.csv"));
            // depth 2: the files one folder below, in folder order
            assertEquals(List.of("lookups/apps.csv", "lookups/geo.csv", "other/cuts__inter.csv"), p.listFiles("", "*.csv", 2));
            assertEquals(List.of("lookups", "models", "other"), p.listDirs("", "*"));
            assertEquals(List.of(), p.listFiles("nothing", "*"));
            assertThrows(ConfigProviderException.class, () -> p.listFiles("", "*", 0));
            try (InputStream in = p.getInputStream("/other/cuts__inter.csv")) {
                assertEquals("flr\ncdcccc3d", new String(in.readNBytes(12), StandardCharsets.UTF_8));
            }
            assertThrows(ConfigProviderException.class, () -> p.getInputStream("other/cuts.csv"));
        }
    }
}
