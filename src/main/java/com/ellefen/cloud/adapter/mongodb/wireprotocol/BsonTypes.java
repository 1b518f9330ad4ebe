/*
 * Names BSON element types by their type byte and gives constants for the two container types the
 * readers test for.
 */
package com.ellefen.cloud.adapter.mongodb.wireprotocol;

/**
 * The BSON element types.
 */
public class BsonTypes {
    public static final byte DOCUMENT= 0x03;
    public static final byte ARRAY= 0x04;

    /**
     * Indexed by type code, with index 0 unused, so NAMES[0x13] is "decimal".
     */
    private static final String[] NAMES= { null, "double", "string", "object", "array", "binData",
        "undefined", "objectId", "bool", "date", "null", "regex", "dbPointer", "javascript", "symbol",
        "javascriptWithScope", "int", "timestamp", "long", "decimal" };

    /**
     * The type's name as the server's $type operator spells it.
     */
    public static String typeName(byte type) {
        // The min key type 0xff is -1 as a signed byte, so it cannot be looked up by index.
        if (type == (byte) 0xff)
            return "minKey";
        if (type == 0x7f)
            return "maxKey";
        // Negative bytes other than -1, and codes past 0x13 other than 0x7f, give "unknown".
        return type > 0 && type < NAMES.length ? NAMES[type] : "unknown";
    }
}
