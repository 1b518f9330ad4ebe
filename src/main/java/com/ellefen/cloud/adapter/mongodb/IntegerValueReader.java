/*
 * Turns a decoded BSON value into an Integer for INTEGER columns.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonReader;
import com.ellefen.util.TimeZoneInfo;

/**
 * Reads an element as an Integer.
 */
public class IntegerValueReader implements ValueReader<Integer> {
    public static final IntegerValueReader INSTANCE= new IntegerValueReader();

    public Integer read(byte[] buffer, int[] location, TimeZoneInfo timeZoneInfo, MongoDBContext context, MongoDBColumn column, String documentValue) {
        Object value= BsonReader.value(buffer, location);
        if (value instanceof Number)
            return ((Number) value).intValue();
        // Text goes through Integer.valueOf, so "12" gives 12, and text that isn't a number throws
        // NumberFormatException.
        return value == null ? null : Integer.valueOf(value.toString());
    }
}
