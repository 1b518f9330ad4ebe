/*
 * Converts a date element to a java.sql.Timestamp showing the local time in the caller's zone.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonReader;
import com.ellefen.util.TimeZoneInfo;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;

/**
 * Reads a date as the Timestamp of its wall-clock time in the given time zone.
 */
public class TimestampValueReader implements ValueReader<Timestamp> {
    public static final TimestampValueReader INSTANCE= new TimestampValueReader();

    public Timestamp read(byte[] buffer, int[] location, TimeZoneInfo timeZoneInfo, MongoDBContext context, MongoDBColumn column, String documentValue) {
        Object value= BsonReader.value(buffer, location);
        if (value instanceof Number)
            value= Instant.ofEpochMilli(((Number) value).longValue());
        if (!(value instanceof Instant))
            return null;
        // For epoch millisecond 0 and a zone two hours ahead of UTC, the Timestamp shows 02:00
        // local time.
        return Timestamp.valueOf(LocalDateTime.ofInstant((Instant) value, timeZoneInfo.getTimeZone().toZoneId()));
    }
}
