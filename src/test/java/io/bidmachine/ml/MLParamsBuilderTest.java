/*
 * Checks that MLParamsBuilder.get parses JSON into MLParams and fills whatever the JSON leaves out
 * with defaults. A strategy given alone keeps the default postprocessing params. Params given
 * alone keep SMART_SPEND and the defaults of the fields they skip.
 */
package io.bidmachine.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MLParamsBuilderTest {

    @Test
    void partsLeftOutTakeTheDefaults() {
        MLParams strategyOnly = MLParamsBuilder.get("{\"floorSelectionStrategy\": \"PLAIN_WIN\"}");
        assertEquals(FloorSelectionStrategy.PLAIN_WIN, strategyOnly.floorSelectionStrategy());
        assertEquals(3, strategyOnly.postprocessingParams().getTopK());

        // Only topK is set here, so smoothWindow 3 and medProbThreshold 0.4 below come from the
        // field defaults.
        MLParams paramsOnly = MLParamsBuilder.get("{\"postprocessingParams\": {\"topK\": 1}}");
        assertEquals(FloorSelectionStrategy.SMART_SPEND, paramsOnly.floorSelectionStrategy());
        assertEquals(1, paramsOnly.postprocessingParams().getTopK());
        assertEquals(3, paramsOnly.postprocessingParams().getSmoothWindow());
        assertEquals(0.4, paramsOnly.postprocessingParams().getMedProbThreshold());
    }
}
