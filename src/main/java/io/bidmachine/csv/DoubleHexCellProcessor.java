package io.bidmachine.csv;

import org.supercsv.cellprocessor.ift.CellProcessor;

/**
 * A marker interface for cell processors that handle {@link Double} values in hex form.
 */
public interface DoubleHexCellProcessor extends CellProcessor {
}
