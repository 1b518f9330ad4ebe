/*
 * Turns a decoded BSON value into bytes for VARBINARY columns.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonReader;
import com.ellefen.util.TimeZoneInfo;

import java.nio.charset.StandardCharsets;

/**
 * Reads an element as bytes; binary data as it is, anything else as the UTF-8 bytes of its text.
 */
public class BinaryValueReader implements ValueReader<byte[]> {
    public static final BinaryValueReader INSTANCE= new BinaryValueReader();

    public byte[] read(byte[] buffer, int[] location, TimeZoneInfo timeZoneInfo, MongoDBContext context, MongoDBColumn column, String documentValue) {
        // The time zone, context, column and documentValue parameters are not used here.
        Object value= BsonReader.value(buffer, location);
        if (value instanceof byte[])
            return (byte[]) value;
        // Non-binary values become the UTF-8 bytes of their text, so "é" gives 2 bytes. A null
        // value stays null. A byte[] value is returned as the array itself.
        return value == null ? null : value.toString().getBytes(StandardCharsets.UTF_8);
    }
}
