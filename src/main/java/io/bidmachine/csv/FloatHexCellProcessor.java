package io.bidmachine.csv;

import org.supercsv.cellprocessor.ift.CellProcessor;

/**
 * A marker interface for cell processors that handle {@link Float} values in hex form.
 */
public interface FloatHexCellProcessor extends CellProcessor {
}
