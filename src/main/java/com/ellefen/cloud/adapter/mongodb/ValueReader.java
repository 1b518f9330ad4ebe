/*
 * Implementations receive a location found by BsonReader together with the zone, statement
 * context, column and a document string, and each uses only what it needs.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.util.TimeZoneInfo;

/**
 * Reads the value of a BSON element as one Java type. The location is the element's (element 0
 * the offset of its type byte); a missing or null element reads as null.
 */
public interface ValueReader<T> {
    T read(byte[] buffer, int[] location, TimeZoneInfo timeZoneInfo, MongoDBContext context, MongoDBColumn column, String documentValue);
}
