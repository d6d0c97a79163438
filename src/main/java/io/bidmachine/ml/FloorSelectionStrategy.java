package io.bidmachine.ml;

/**
 * How {@link FloorPredictor#predictBestFloor} picks the floor from the models' predictions.
 */
public enum FloorSelectionStrategy {
    ECPM_PLAIN,
    ECPM_PLAIN_AGGREGATED,
    ORIGINAL_FLOOR,
    REACH_WIN_PROB,
    SMART_REACH_WIN_PROB,
    SMART_WIN,
    SMART_SPEND,
    RANDOM_FLOOR,
    PLAIN_WIN,
    PLAIN_SPEND,
    MIDDLE_SMART_WIN_SMART_SPEND
}
