/*
 * Read access to a table of rows described by a SchemaConfig. Rows are Object arrays in schema
 * field order. They can be fetched by position or by key values in the schema's key order, and the
 * Map variants pair each field name with its value.
 */
package io.bidmachine.data;

import io.bidmachine.config.data.SchemaConfig;

import java.util.List;
import java.util.Map;

public interface DataFrame {
  Object[] getRowByKey(Object[] aKeyFieldValues);
  Object[] getRowByKeyChecked(Object[] aKeyFieldValues);

  Map<String, Object> getRowByKeyAsMap(Object[] aKeyFieldValues);
  Map<String, Object> getRowByKeyAsMapChecked(Object[] aKeyFieldValues);
  Object[] getFieldValues(String aFieldName);
  SchemaConfig getSchema();
  List<Object[]> getData();
  Object[] getRow(int aIndex);
  Map<String, Object> getRowAsMap(int aIndex);
}
