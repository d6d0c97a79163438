package io.bidmachine.ml;

/**
 * The params of {@link FloorPredictor}: the floor selection strategy and its postprocessing.
 * {@link MLParamsBuilder} makes them from defaults or JSON.
 */
public record MLParams(FloorSelectionStrategy floorSelectionStrategy, PostprocessingParams postprocessingParams) {
}
