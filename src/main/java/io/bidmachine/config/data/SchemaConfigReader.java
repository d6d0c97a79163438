/*
 * Parses a schema JSON document into a SchemaConfig with Gson and checks it before returning it.
 * Each overload adapts its input (a string, a stream or a resource of a ConfigProvider) down to
 * the Reader variant, which does the parsing and the validation. The provider variant opens and
 * closes its own stream and adds the resource path and provider to any ConfigException message.
 */
package io.bidmachine.config.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.bidmachine.config.exceptions.ConfigException;
import io.bidmachine.config.exceptions.ConfigProviderException;
import io.bidmachine.config.providers.ConfigProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

public class SchemaConfigReader {


    private SchemaConfigReader() {
    }

    /**
     * Loads the configuration from the given reader.
     *
     * @return SchemaConfig object representing the content of the configuration-file
     */
    public static SchemaConfig read(Reader aReader) throws ConfigException {
        final Gson gson = new Gson();
        BufferedReader br = new BufferedReader(aReader);
        // Gson returns null for an empty document, which the following check rejects.
        SchemaConfig conf = gson.fromJson(br, new TypeToken<SchemaConfig>() {
        }.getType());
        if (conf == null || conf.getFieldConfigs() == null) {
            throw new ConfigException("The schema has no fields");
        }

        for (FieldConfig fc : conf.getFieldConfigs()) {
            // Gson maps a type string that matches no DataTypeEnum constant to null, so this
            // catches misspelled types as well as missing ones.
            if (fc.getType() == null) {
                throw new ConfigException(String.format("Field %s has wrong data type", fc.getName()));
            }
        }

        return conf;
    }


    public static SchemaConfig read(InputStream aStream) throws ConfigException {
        // The stream is decoded with the platform default charset and is not closed here; the
        // caller owns it.
        return SchemaConfigReader.read(new InputStreamReader(aStream));
    }

    /**
     * Loads the configuration from the given resource of the config provider.
     *
     * @param aResourcePath   The path of the schema resource
     */
    public static SchemaConfig read(ConfigProvider aConfigProvider, String aResourcePath) throws ConfigException {
        // try-with-resources closes the stream even when validation fails; an IOException from
        // closing becomes ConfigProviderException.
        try (InputStream stream = aConfigProvider.getInputStream(aResourcePath)) {
            return SchemaConfigReader.read(stream);
        } catch (ConfigException ex) {
            // Rethrows with context, e.g. "The schema has no fields. Resource: schema.json,
            // provider: ZipConfigProvider{arcFile='x.zip'}".
            throw new ConfigException(ex.getMessage() + String.format(". Resource: %s, provider: %s", aResourcePath, aConfigProvider));
        } catch (IOException ex) {
            throw new ConfigProviderException(String.format("Error closing %s of %s: %s", aResourcePath, aConfigProvider, ex.getMessage()), ex);
        }
    }

    public static SchemaConfig read(String aJson) throws ConfigException {
        return read(new StringReader(aJson));
    }
}
