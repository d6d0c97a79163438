/*
 * Describes one field of a data table: its name, its DataTypeEnum type and its mandatory flag,
 * with value-based equality so whole schemas can be compared. The no-argument constructor leaves
 * all three null for Gson to fill when SchemaConfigReader parses a schema.
 */
package io.bidmachine.config.data;

import java.util.Objects;

/**
 * A configuration of data-table-field. This contains Its name and type and other properties.
 */
public class FieldConfig {

    private DataTypeEnum type;
    private String name;
    private Boolean mandatory;

    // constructor used by reader
    public FieldConfig() {
    }

    public FieldConfig(String aName, DataTypeEnum aType, Boolean aMandatory) {
        this.name = aName;
        this.type = aType;
        this.mandatory = aMandatory;
    }

    public DataTypeEnum getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Boolean getMandatory() {
        return mandatory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FieldConfig that = (FieldConfig) o;
        // The enum type is compared by identity, and name and mandatory through Objects.equals, so
        // two null values count as equal.
        return type == that.type && Objects.equals(name, that.name) && Objects.equals(mandatory, that.mandatory);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, mandatory);
    }
}
