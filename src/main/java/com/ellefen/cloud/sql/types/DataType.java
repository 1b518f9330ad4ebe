/*
 * An immutable pairing of a type code with its length and scale.
 */
package com.ellefen.cloud.sql.types;

/**
 * A SQL data type: a java.sql.Types code with its length and scale.
 */
public class DataType {
    private final int jdbcType;
    /**
     * For CHAR it is the width that values are padded to; for DECIMAL it pairs with scale, the
     * digits kept after the point.
     */
    public final long length;
    public final int scale;

    public DataType(int jdbcType, long length, int scale) {
        this.jdbcType= jdbcType;
        this.length= length;
        this.scale= scale;
    }

    public int getJdbcType() {
        return jdbcType;
    }
}
