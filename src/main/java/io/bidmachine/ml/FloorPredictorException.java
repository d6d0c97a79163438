/*
 * Checked exception for predictor failures that pairs the message with a problem type describing
 * the kind of failure.
 */
package io.bidmachine.ml;

public class FloorPredictorException extends Exception {
    private final FloorPredictorProblemType problemType;

    public FloorPredictorException(String message, FloorPredictorProblemType aProblemType,  Throwable cause) {
        // Appends the cause's message after ": ", so a null cause throws NullPointerException, and
        // a cause without a message adds the text "null".
        super(message + ": " + cause.getMessage(), cause);

        problemType = aProblemType;
    }

    public FloorPredictorException(String message, FloorPredictorProblemType aProblemType) {
        super(message);

        problemType = aProblemType;
    }

    public FloorPredictorProblemType getProblemType() {
        return problemType;
    }
}
