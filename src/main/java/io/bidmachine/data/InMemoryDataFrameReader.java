/*
 * Loads a CSV resource and its sibling ".schema" resource through a ConfigProvider, then returns
 * the rows as an InMemoryDataFrame. The schema is read first because it decides the per-column
 * processors from SchemaCsvBridge. Each CSV line is parsed into typed values, collected as an
 * Object array, and finally indexed by the schema's key when the frame is built.
 */
package io.bidmachine.data;

import io.bidmachine.config.data.SchemaConfig;
import io.bidmachine.config.data.SchemaConfigReader;
import io.bidmachine.config.exceptions.ConfigException;
import io.bidmachine.config.providers.ConfigProvider;
import io.bidmachine.csv.SchemaCsvBridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.input.BOMInputStream;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.ICsvListReader;
import org.supercsv.prefs.CsvPreference;

public class InMemoryDataFrameReader {
  private InMemoryDataFrameReader() {}

  public static DataFrame readCsv(ConfigProvider aConfigProvider, String aResourceName) throws IOException, ConfigException {
    // The suffix check ensures that the four characters stripped below are exactly ".csv".
    if (!aResourceName.endsWith(".csv")) throw new IllegalArgumentException("Resource name should end with .csv");

    // Only the final ".csv" is swapped, so "x.csv.d/a.csv" becomes "x.csv.d/a.schema".
    SchemaConfig schemaConfig = SchemaConfigReader.read(aConfigProvider, aResourceName.substring(0, aResourceName.length() - 4) + ".schema");
    CellProcessor[] processors = SchemaCsvBridge.createProcessors(schemaConfig);
    List<Object[]> records = new ArrayList<>();

    // BOMInputStream removes a leading byte-order mark, so it doesn't end up in the first header
    // name. The three resources close in reverse order of opening.
    try (InputStream inputStream = aConfigProvider.getInputStream(aResourceName);
         BOMInputStream bomInputStream = new BOMInputStream(inputStream);
         ICsvListReader listReader = new CsvListReader(new InputStreamReader(bomInputStream, StandardCharsets.UTF_8), CsvPreference.STANDARD_PREFERENCE)) {
      // The header line is skipped, not used: columns are matched to processors by position, so
      // the CSV column order must follow the schema's field order.
      listReader.getHeader(true);
      List<Object> record;
      // read returns null at end of input, and each row list turns into an Object array in column
      // order.
      while ((record = listReader.read(processors)) != null) {
        records.add(record.toArray());
      }
    }
    // Index building happens in this constructor, so a duplicate key in the file throws
    // DataFrameException here.
    return new InMemoryDataFrame(schemaConfig, records);
  }
}
