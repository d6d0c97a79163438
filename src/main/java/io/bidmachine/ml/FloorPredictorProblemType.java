package io.bidmachine.ml;

/**
 * Why a {@link FloorPredictorException} was thrown, so callers can tell failure kinds apart
 * without parsing the message.
 */
public enum FloorPredictorProblemType {
    BAD_BUNDLE_SOMETHING_MISSING,
    BAD_BUNDLE_BAD_RESORCE,
    CATBOOST_FAILED_TO_LOAD,
    MUTATOR_FAILURE,
    MUTATOR_STOPPED,
    FEATURE_MISSING,
    FEATURE_NUMERICAL_NOT_FLOAT32,
    CUTS_MISSING_FOR_ADTYPE,
    CATBOOST_FAILED_TO_PREDICT,
    MODEL_MISSING_FOR_ADTYPE
}
