/*
 * Writes a zip with one schema entry whose field has an unknown type name, reads it back through
 * ZipConfigProvider and SchemaConfigReader, and checks that the ConfigException message names both
 * the field and the resource path.
 */
package io.bidmachine.config.data;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.bidmachine.config.exceptions.ConfigException;
import io.bidmachine.config.providers.ZipConfigProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaConfigReaderTest {

    @Test
    void unknownTypeFailsNamingFieldAndResource(@TempDir Path aDir) throws IOException {
        Path zip = aDir.resolve("bad.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("lookups/bad.schema"));
            // FLOAT32 is not a DataTypeEnum constant name, and that is what makes the read fail;
            // leaving the try block closes the stream and completes the zip before the provider
            // opens it.
            out.write("{\"key\": [], \"fields\": [{\"name\": \"flr\", \"type\": \"FLOAT32\", \"mandatory\": true}]}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        ConfigException ex = assertThrows(ConfigException.class,
                () -> SchemaConfigReader.read(new ZipConfigProvider(zip.toString()), "lookups/bad.schema"));
        assertTrue(ex.getMessage().contains("flr") && ex.getMessage().contains("lookups/bad.schema"), ex.getMessage());
    }
}
