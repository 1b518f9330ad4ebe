/*
 * Converts any element to text through BsonReader.value. Only binary data needs special handling
 * here, and the time zone, context, column and document arguments are ignored.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonReader;
import com.ellefen.util.TimeZoneInfo;

import java.util.HexFormat;

/**
 * Reads an element as text: a date in ISO-8601, an ObjectId and binary data in hex, a document or array as JSON.
 */
public class StringValueReader implements ValueReader<String> {
    public static final StringValueReader INSTANCE= new StringValueReader();

    public String read(byte[] buffer, int[] location, TimeZoneInfo timeZoneInfo, MongoDBContext context, MongoDBColumn column, String documentValue) {
        Object value= BsonReader.value(buffer, location);
        if (value instanceof byte[])
            return HexFormat.of().formatHex((byte[]) value);
        // Numbers and booleans use their toString; an Instant's toString gives the ISO-8601 form
        // in UTC.
        return value == null ? null : value.toString();
    }

    /**
     * The value followed by count spaces.
     */
    public static String pad(String value, int count) {
        // pad("ab", 2) returns "ab" followed by two spaces.
        return value + " ".repeat(count);
    }
}
