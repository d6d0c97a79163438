package io.bidmachine.ml;

import com.google.gson.Gson;

import java.util.Objects;

/**
 * Makes {@link MLParams}: the defaults, or JSON such as
 * {"floorSelectionStrategy": "PLAIN_WIN", "postprocessingParams": {"topK": 1}}.
 */
public class MLParamsBuilder {

    private MLParamsBuilder() {}

    /**
     * SMART_SPEND with {@link PostprocessingParams#defaultValues()}.
     */
    public static MLParams getDefault() {
        return new MLParams(FloorSelectionStrategy.SMART_SPEND, PostprocessingParams.defaultValues());
    }

    /**
     * Reads the params from JSON. A part the JSON leaves out takes the default's part, and a field
     * left out of "postprocessingParams" keeps its default.
     */
    public static MLParams get(String aJson) {
        MLParams parsed = new Gson().fromJson(aJson, MLParams.class);
        MLParams defaults = getDefault();
        return new MLParams(
                Objects.requireNonNullElse(parsed.floorSelectionStrategy(), defaults.floorSelectionStrategy()),
                Objects.requireNonNullElse(parsed.postprocessingParams(), defaults.postprocessingParams()));
    }
}
