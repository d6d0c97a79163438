/*
 * Describes a table schema as an ordered list of FieldConfig entries plus the names of its key
 * fields, as parsed from JSON. Lookups from field name to config and from name to list position,
 * and the array of non-key field names, are each built on first use and then cached. The caches
 * are never rebuilt, so fields and key must not change after the first lookup.
 */
package io.bidmachine.config.data;

import com.google.gson.annotations.Expose;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A configuration of data-table. This contains Its fields names, key-field names and other properties.
 */
public class SchemaConfig {
    /**
     * Names of the key fields; getValueFields assumes each one also appears in fields.
     */
    private String[] key;
    private List<FieldConfig> fields;

    @Expose(serialize = false)
    //Tell gson, that this shouldn't to be serialized
    private Map<String, Integer> indexFieldPos;
    /**
     * Name-to-config cache, filled by the first call of getFieldConfig or fieldExists.
     */
    @Expose(serialize = false)
    private Map<String, FieldConfig> mapNameToConfig;
    /**
     * Name-to-position cache for getFieldIndex.
     */
    @Expose(serialize = false)
    private Map<String, Integer> mapNameToIndex;
    /**
     * Cached result of getValueFields.
     */
    @Expose(serialize = false)
    private String[] valueFields;

    // constructor used by reader
    public SchemaConfig() {
    }

    public SchemaConfig(String[] aKey, List<FieldConfig> aFields) {
        this.key = aKey;
        this.fields = aFields;
    }

    /**
     * Returns the non-key field names in field order, e.g. fields [id, ts, price] with key [id]
     * give [ts, price].
     */
    public String[] getValueFields() {
        if (valueFields == null) {
            HashSet<String> keysSet = new HashSet<String>(Arrays.asList(key));
            // The array is sized as field count minus key count, so it only fits when every key
            // name occurs exactly once among the fields.
            String[] result = new String[fields.size() - key.length];
            int i = 0;
            for (FieldConfig field : fields) {
                String fn = field.getName();
                if (keysSet.contains(fn)) {
                    continue;
                }
                result[i++] = fn;
            }
            valueFields = result;
        }
        return valueFields;
    }

    public List<FieldConfig> getFieldConfigs() {
        return fields;
    }

    public String[] getKey() {
        return key;
    }

    /**
     * With duplicate names the later field wins, and a null field list gives an empty map.
     */
    private Map<String, FieldConfig> buildMapNameToConfig() {
        Map<String, FieldConfig> result = new HashMap<>();
        if (fields != null) {
            for (FieldConfig fc : fields) {
                result.put(fc.getName(), fc);
            }
        }
        return result;
    }

    public FieldConfig getFieldConfig(String aFieldName) {
        if (mapNameToConfig == null) {
            mapNameToConfig = buildMapNameToConfig();
        }
        return mapNameToConfig.get(aFieldName);
    }

    private Map<String, Integer> buildMapNameToIndex() {
        Map<String, Integer> result = new HashMap<>();
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                FieldConfig fc = fields.get(i);
                result.put(fc.getName(), i);
            }
        }
        return result;
    }

    /**
     * Returns the position in the fields list, e.g. 2 for price in [id, ts, price]; for an unknown
     * name get returns null and unboxing it throws NullPointerException.
     */
    public int getFieldIndex(String aFieldName) {

        if (mapNameToIndex == null) {
            mapNameToIndex = buildMapNameToIndex();
        }
        return mapNameToIndex.get(aFieldName);
    }

    /**
     * True only when the name exists and its type matches exactly; an unknown name gives false
     * rather than an exception.
     */
    public boolean fieldExists(String aColumnName, DataTypeEnum aFieldType) {
        if (mapNameToConfig == null) {
            mapNameToConfig = buildMapNameToConfig();
        }

        FieldConfig fc = mapNameToConfig.get(aColumnName);

        if (fc == null) {
            return false;
        }

        return fc.getType() == aFieldType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SchemaConfig that = (SchemaConfig) o;
        return Arrays.equals(key, that.key) && Objects.equals(fields, that.fields);
    }

    @Override
    public int hashCode() {
        // Uses Arrays.hashCode for key to hash by content, matching equals, which compares key
        // with Arrays.equals.
        int result = Objects.hash(fields);
        result = 31 * result + Arrays.hashCode(key);
        return result;
    }
}
