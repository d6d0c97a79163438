/*
 * Failure codes carried by DataFrameException: BUILD_ codes for indexing, SEARCH_ codes for key
 * lookups.
 */
package io.bidmachine.data;

public enum DataFrameProblem {
  BUILD_NO_KEY,
  BUILD_INDEX_DUPLICATE,
  SEARCH_TYPE_MISMATCH,
  SEARCH_WRONG_LENGTH,
  SEARCH_NOT_FOUND
}
