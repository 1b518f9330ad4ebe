/*
 * Turns a decoded BSON value into a BigDecimal for DECIMAL columns.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonReader;
import com.ellefen.util.TimeZoneInfo;

import java.math.BigDecimal;

/**
 * Reads an element as a BigDecimal; a double keeps the digits of its shortest text.
 */
public class DecimalValueReader implements ValueReader<BigDecimal> {
    public static final DecimalValueReader INSTANCE= new DecimalValueReader();

    public BigDecimal read(byte[] buffer, int[] location, TimeZoneInfo timeZoneInfo, MongoDBContext context, MongoDBColumn column, String documentValue) {
        Object value= BsonReader.value(buffer, location);
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        if (value instanceof Double)
            return BigDecimal.valueOf((Double) value);
        if (value instanceof Number)
            return BigDecimal.valueOf(((Number) value).longValue());
        // Text is parsed by the BigDecimal constructor, which throws NumberFormatException on text
        // that isn't a number.
        return value == null ? null : new BigDecimal(value.toString());
    }
}
