/*
 * Parses a model features JSON document into ModelFeaturesConfig with Gson; the stream and
 * provider overloads both funnel into the Reader variant. The result is returned without any
 * checks, so empty input yields null and absent lists stay null.
 */
package io.bidmachine.config.ml;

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

public class ModelFeaturesConfigReader {

    public static ModelFeaturesConfig read(Reader aReader) throws ConfigException {
        final Gson gson = new Gson();
        BufferedReader br = new BufferedReader(aReader);
        return gson.fromJson(br, new TypeToken<ModelFeaturesConfig>() {
        }.getType());
    }


    public static ModelFeaturesConfig read(InputStream aStream) throws ConfigException {
        // Does not close the stream; the caller owns it.
        return read(new InputStreamReader(aStream));
    }

    /**
     * Loads the model features configuration from the given resource of the config provider.
     *
     * @param aResourcePath   The path of the model features resource
     */
    public static ModelFeaturesConfig read(ConfigProvider aConfigProvider, String aResourcePath) throws ConfigException {
        // try-with-resources closes the provider's stream; an IOException from closing becomes
        // ConfigProviderException, while exceptions thrown by Gson while parsing propagate
        // unchanged.
        try (InputStream stream = aConfigProvider.getInputStream(aResourcePath)) {
            return read(stream);
        } catch (IOException ex) {
            throw new ConfigProviderException(String.format("Error closing %s of %s: %s", aResourcePath, aConfigProvider, ex.getMessage()), ex);
        }
    }
}
