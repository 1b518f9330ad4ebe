/*
 * The reader compares the raw bytes of a key directly against a document's element names.
 */
package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A field name, or a dotted path of field names, as the UTF-8 bytes that BSON documents hold.
 */
public class BsonKey {
    /**
     * Package-private so BsonReader can scan it byte by byte. A new key starts as an empty path.
     */
    byte[] path;

    public BsonKey() {
        this.path= new byte[0];
    }

    public BsonKey(byte[] bytes, int offset, int length) {
        // Copies the range, so later changes to bytes do not alter the key.
        this.path= Arrays.copyOfRange(bytes, offset, offset + length);
    }

    public void set(String key) {
        this.path= key.getBytes(StandardCharsets.UTF_8);
    }
}
