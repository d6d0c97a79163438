package io.bidmachine.ml;

// different methods which can be used to postprocess prediction
public enum SpendPredictionAlgorithm {
    /**
     * Constant order fixes ordinal() values, so append new constants at the end.
     */
    PREDICTION,
    FLOOR, // floor
    MAX_FLOOR_OR_PREDICTION, // max of two
}
