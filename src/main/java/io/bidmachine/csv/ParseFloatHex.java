package io.bidmachine.csv;

import io.bidmachine.utils.HexParser;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.ift.StringCellProcessor;
import org.supercsv.util.CsvContext;

/**
 * Turns a cell holding a little-endian hex float (see {@link HexParser#parseFloat}) into a
 * {@link Float}.
 */
public class ParseFloatHex extends CellProcessorAdaptor implements StringCellProcessor, FloatHexCellProcessor {

    /**
     * An empty cell is rejected (Optional lets it through as null); a malformed hex throws
     * NumberFormatException.
     */
    @Override
    public <T> T execute(Object aValue, CsvContext aContext) {
        validateInputNotNull(aValue, aContext);
        return next.execute(HexParser.parseFloat(aValue.toString()), aContext);
    }
}
