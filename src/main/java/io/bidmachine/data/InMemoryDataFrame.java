/*
 * Keeps every row in memory as an Object array in schema field order. When the schema declares key
 * fields, it also builds a hash index from the list of key values to the row. The constructor maps
 * field names to positions, resolves each key field's position and expected class, and then
 * indexes the rows. Lookups wrap the caller's array with Arrays.asList, so it hashes and compares
 * element by element like the stored ArrayList keys. The data list is kept by reference, so rows
 * added later are not indexed.
 */
package io.bidmachine.data;

import io.bidmachine.config.data.DataTypeEnum;
import io.bidmachine.config.data.FieldConfig;
import io.bidmachine.config.data.SchemaConfig;
import io.bidmachine.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InMemoryDataFrame implements DataFrame {
  public static final String NO_INDEX = "The dataIndex is not built for this dataframe";

  private final List<Object[]> data;

  private final SchemaConfig schema;
  private final String[] fields;
  private final String[] keyFields;
  private final Map<String, Integer> fieldPos;
  /**
   * Null when the schema has no key fields, in which case every key lookup throws
   * IllegalStateException.
   */
  private HashMap<List<Object>, Object[]> dataIndex;
  private final int[] keyFieldsPos;
  private final Class[] keyFieldsDesiredClass;
  /**
   * The exact class a key value must have for checked lookups, chosen by the schema type.
   */
  private final static EnumMap<DataTypeEnum, Class> mapTypeToDesiredClass = new EnumMap<>(DataTypeEnum.class);
  static {
    mapTypeToDesiredClass.put(DataTypeEnum.FLOAT, Float.class);
    mapTypeToDesiredClass.put(DataTypeEnum.DOUBLE, Double.class);
    mapTypeToDesiredClass.put(DataTypeEnum.INT, Integer.class);
    mapTypeToDesiredClass.put(DataTypeEnum.LONG, Long.class);
    mapTypeToDesiredClass.put(DataTypeEnum.STRING, String.class);
    mapTypeToDesiredClass.put(DataTypeEnum.BOOL, Boolean.class);
  }

  private void buildIndex() {
    dataIndex = new HashMap<>();
    for (Object[] record : data) {
      // For key (id, country) at positions 0 and 1, the row [7, "US", 1.5] gets the key [7, "US"].
      // List equals and hashCode work element by element, so Arrays.asList(new Object[]{7, "US"})
      // finds it.
      ArrayList<Object> key = new ArrayList(keyFields.length);
      for (int i = 0; i < keyFields.length; i++) {
        key.add(record[keyFieldsPos[i]]);
      }
      // A repeated key stops construction with BUILD_INDEX_DUPLICATE, so a later row never
      // silently replaces an earlier one.
      if (dataIndex.containsKey(key)) {
        throw new DataFrameException(String.format("Duplicated record: the item %s already exists", CollectionUtils.toStr(key)),
            DataFrameProblem.BUILD_INDEX_DUPLICATE);
      }
      dataIndex.put(key, record);
    }
  }
  public InMemoryDataFrame(SchemaConfig aSchema, List<Object[]> aData) {
    schema = aSchema;
    data = aData;

    List<FieldConfig> fcList = aSchema.getFieldConfigs();

    fields = new String[fcList.size()];
    int i = 0;
    for (FieldConfig fc : fcList) {
      fields[i++] = fc.getName();
    }

    // Insertion order follows the schema; if two fields share a name, the later position wins.
    fieldPos = new LinkedHashMap<>();
    for (i = 0; i < fields.length; i++) {
      fieldPos.put(fields[i], i);
    }

    keyFields = aSchema.getKey();
    keyFieldsPos = new int[keyFields.length];
    keyFieldsDesiredClass = new Class[keyFields.length];

    // With no key fields, no index is built and dataIndex stays null.
    if (keyFields.length > 0) {
      for (i = 0; i < keyFields.length; i++) {
        Integer v = fieldPos.get(keyFields[i]);
        // Each key name must be a schema field, and this is checked before any row is indexed.
        if (v == null) throw new IllegalArgumentException("Key field " + keyFields[i] + " is not present in the list of fields of the schema");
        keyFieldsPos[i] = v;
        keyFieldsDesiredClass[i] = mapTypeToDesiredClass.get(aSchema.getFieldConfig(keyFields[i]).getType());
      }
      buildIndex();
    }
  }

  public Object[] getRowByKey(Object[] aKeyFieldValues) {
    if (dataIndex == null) throw new IllegalStateException(NO_INDEX);
    // No length or type check here, so a mismatch just finds nothing and returns null. For
    // example, Long 7L never equals the stored Integer 7.
    return dataIndex.get(Arrays.asList(aKeyFieldValues));
  }
  public Object[] getRowByKeyChecked(Object[] aKeyFieldValues) {
    if (dataIndex == null) throw new IllegalStateException(NO_INDEX);
    // Checked lookup order: the index must exist, then the length must match, then each type, and
    // finally the row must be present. Each failure has its own problem code.
    if (keyFields.length != aKeyFieldValues.length) {
      throw new DataFrameException(String.format("IndexedDataFrame has key %s of length %d but " +
          "an attempt is made to search by array of size %d.",
          CollectionUtils.toStr(keyFields), keyFields.length, aKeyFieldValues.length),
          DataFrameProblem.SEARCH_WRONG_LENGTH);
    }
    for (int i = 0; i < aKeyFieldValues.length; i++) {
      // The class must match exactly, not a subclass or another number type. A null key value
      // skips the check and can match a row whose key column is null.
      if (aKeyFieldValues[i] != null &&  !keyFieldsDesiredClass[i].equals(aKeyFieldValues[i].getClass())) {
        throw new DataFrameException(String.format("Type mismatch. Column position: %d, column name: %s, column desired type: %s, " +
            "searched value: %s, searched type: %s",
            i, keyFields[i], keyFieldsDesiredClass[i], aKeyFieldValues[i], aKeyFieldValues[i].getClass()),
            DataFrameProblem.SEARCH_TYPE_MISMATCH);
      }
    }
    Object[] result = dataIndex.get(Arrays.asList(aKeyFieldValues));
    // A missing row throws instead of returning null, unlike getRowByKey.
    if (result == null) throw new DataFrameException(String.format("Cannot find the row by key %s", CollectionUtils.toStr(aKeyFieldValues)),
        DataFrameProblem.SEARCH_NOT_FOUND);
    return result;
  }

  public Map<String, Object> getRowByKeyAsMap(Object[] aKeyFieldValues) {
    Object[] result = getRowByKey(aKeyFieldValues);
    // A missing key gives null here, not an empty map.
    if (result == null) return null;
    return CollectionUtils.zip(fields, result);
  }
  public Map<String, Object> getRowByKeyAsMapChecked(Object[] aKeyFieldValues) {
    return CollectionUtils.zip(fields, getRowByKeyChecked(aKeyFieldValues));
  }
  public SchemaConfig getSchema() {
    return schema;
  }

  @Override
  public Object[] getFieldValues(String aFieldName) {
    // A column is built by reading the same position from every row. An unknown field name makes
    // fieldPos.get return null, and unboxing it throws NullPointerException.
    int fieldPosition = fieldPos.get(aFieldName);
    int size = data.size();
    Object[] result = new Object[size];
    for (int i = 0; i < size; i++) {
      result[i] = data.get(i)[fieldPosition];
    }
    return result;
  }

  @Override
  public List<Object[]> getData() {
    // Returns the live list, so rows changed or added through it are not reflected in dataIndex.
    return data;
  }
  public Object[] getRow(int aIndex) {
    return data.get(aIndex);
  }
  public Map<String, Object> getRowAsMap(int aIndex) {
    return CollectionUtils.zip(fields, data.get(aIndex));
  }
}
