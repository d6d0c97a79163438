/*
 * Unchecked exception that carries a DataFrameProblem code, so callers can tell failure kinds
 * apart without parsing the message.
 */
package io.bidmachine.data;

public class DataFrameException extends RuntimeException {
  private final DataFrameProblem problem;

  public DataFrameException(String message, DataFrameProblem aProblem) {
    super(message);
    problem = aProblem;
  }

  public DataFrameProblem getProblem() {
    return problem;
  }
}
