/*
 * Turns a decoded BSON value into a Double for DOUBLE columns.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonReader;
import com.ellefen.util.TimeZoneInfo;

/**
 * Reads an element as a Double.
 */
public class DoubleValueReader implements ValueReader<Double> {
    public static final DoubleValueReader INSTANCE= new DoubleValueReader();

    public Double read(byte[] buffer, int[] location, TimeZoneInfo timeZoneInfo, MongoDBContext context, MongoDBColumn column, String documentValue) {
        Object value= BsonReader.value(buffer, location);
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        // Text goes through Double.valueOf, which throws NumberFormatException on text that isn't
        // a number.
        return value == null ? null : Double.valueOf(value.toString());
    }
}
