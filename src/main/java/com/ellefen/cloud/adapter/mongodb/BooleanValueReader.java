/*
 * Turns a decoded BSON value into a Boolean for BOOLEAN columns.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonReader;
import com.ellefen.util.TimeZoneInfo;

/**
 * Reads an element as a Boolean; a number is true unless it is 0.
 */
public class BooleanValueReader implements ValueReader<Boolean> {
    public static final BooleanValueReader INSTANCE= new BooleanValueReader();

    public Boolean read(byte[] buffer, int[] location, TimeZoneInfo timeZoneInfo, MongoDBContext context, MongoDBColumn column, String documentValue) {
        Object value= BsonReader.value(buffer, location);
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        // Boolean.valueOf gives true only for "true" in any case; any other text, such as "yes",
        // gives false.
        return value == null ? null : Boolean.valueOf(value.toString());
    }
}
