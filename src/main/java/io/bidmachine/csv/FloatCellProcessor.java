package io.bidmachine.csv;

import org.supercsv.cellprocessor.ift.CellProcessor;

/**
 * A marker interface for cell processors that handle {@link Float} values.
 */
public interface FloatCellProcessor extends CellProcessor {
}
