/*
 * Builds a Super CSV cell-processor array from a schema, with one entry per field config in schema
 * order, so that processor i converts the text of CSV column i into a typed value. Each field type
 * picks a parser, and a field that isn't mandatory gets its parser wrapped in Optional.
 */
package io.bidmachine.csv;

import io.bidmachine.config.data.FieldConfig;
import io.bidmachine.config.data.SchemaConfig;

import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ParseBool;
import org.supercsv.cellprocessor.ParseDate;
import org.supercsv.cellprocessor.ParseInt;
import org.supercsv.cellprocessor.ParseLong;
import org.supercsv.cellprocessor.ift.CellProcessor;

public class SchemaCsvBridge {
  private SchemaCsvBridge() {}

  public static CellProcessor[] createProcessors(SchemaConfig aSchemaConfig) {
    // The array length equals the field count because Super CSV pairs processors with columns by
    // position.
    CellProcessor[] result = new CellProcessor[aSchemaConfig.getFieldConfigs().size()];
    int i = 0;
    for (FieldConfig fc : aSchemaConfig.getFieldConfigs()) {
      boolean canBeNull = !fc.getMandatory();

      // Optional turns an empty cell into null instead of handing it to the parser. A null slot
      // tells Super CSV to leave the cell as a raw String, which is what STRING uses. A type with
      // no case here also leaves its slot null, since the array starts out filled with nulls.
      switch(fc.getType()) {
        case STRING:
          result[i] = null;
          break;
        case INT:
          result[i] = canBeNull ? new Optional(new ParseInt()) : new ParseInt();
          break;
        case LONG:
          result[i] = canBeNull ? new Optional(new ParseLong()) : new ParseLong();
          break;
        case FLOAT:
          result[i] = canBeNull ? new Optional(new ParseFloatHex()) : new ParseFloatHex();
          break;
        case DOUBLE:
          result[i] = canBeNull ? new Optional(new ParseDoubleHex()) : new ParseDoubleHex();
          break;
        case BOOL:
          result[i] = canBeNull ? new Optional(new ParseBool()) : new ParseBool();
          break;
        case DATETIME:
          // The second argument turns on lenient date parsing for the given pattern.
          ParseDate pd = new ParseDate("yyyy-MM-dd HH:mm:ss.SSS", true);
          result[i] = canBeNull ? new Optional(pd) : pd;
          break;
      }
      i++;
    }
    return result;
  }
}
