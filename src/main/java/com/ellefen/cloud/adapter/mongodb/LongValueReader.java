/*
 * Turns a decoded BSON value into a Long for BIGINT columns.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonReader;
import com.ellefen.util.TimeZoneInfo;

/**
 * Reads an element as a Long.
 */
public class LongValueReader implements ValueReader<Long> {
    public static final LongValueReader INSTANCE= new LongValueReader();

    public Long read(byte[] buffer, int[] location, TimeZoneInfo timeZoneInfo, MongoDBContext context, MongoDBColumn column, String documentValue) {
        Object value= BsonReader.value(buffer, location);
        if (value instanceof Number)
            return ((Number) value).longValue();
        // Text goes through Long.valueOf, which throws NumberFormatException on text that isn't a
        // number.
        return value == null ? null : Long.valueOf(value.toString());
    }
}
