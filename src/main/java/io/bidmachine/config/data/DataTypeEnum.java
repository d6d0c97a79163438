package io.bidmachine.config.data;

/**
 * The type of a data-table field. The schema JSON spells the constant's name in its "type" key.
 */
public enum DataTypeEnum {
    FLOAT,
    DOUBLE,
    INT,
    LONG,
    STRING,
    BOOL,
    DATETIME
}
