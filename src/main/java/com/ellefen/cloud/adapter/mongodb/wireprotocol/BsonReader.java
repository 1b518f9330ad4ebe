/*
 * Locates elements by walking raw BSON bytes: each element's size comes from its type byte, and
 * dotted paths descend one segment per recursive call. value and json then decode a found location
 * into a Java object or JSON text. A reader holds one buffer at a time; load replaces it, and
 * every location it returns is an offset into that buffer.
 */
package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.MongoDBColumn;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;

import org.bson.BsonDocument;
import org.bson.RawBsonArray;
import org.bson.RawBsonDocument;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

/**
 * Finds elements in the bytes of one BSON document. A location is {offset of the element's type
 * byte, offset of its value}.
 */
public class BsonReader {
    private byte[] buffer;

    public void load(byte[] document) {
        this.buffer= document;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * The element named by the key, a dotted path from the top of the document.
     */
    public int[] find(BsonKey key, MongoDBColumn column) {
        // The column argument is ignored. The search always starts at offset 0, the top-level
        // document.
        return find(0, key.path, 0);
    }

    /**
     * The element at path inside the document or array at location within; with no location, inside
     * the element that keySpec (the text of key) names from the top of the document.
     */
    public int[] find(int[] within, BsonKey keySpec, String key, String path) {
        BsonKey inner= new BsonKey();
        inner.set(path);
        // When within is null, keySpec is resolved from the top of the document first, and path is
        // then searched inside that element.
        return find(within == null ? find(keySpec, null) : within, inner);
    }

    int[] find(int[] within, BsonKey key) {
        // Null when the containing element is missing or is a scalar, since only documents and
        // arrays have elements to search.
        if (within == null || !isContainer(buffer[within[0]]))
            return null;
        return find(within[1], key.path, 0);
    }

    private int[] find(int start, byte[] path, int from) {
        // dot marks the end of the current path segment. For "a.b" with from 0, dot is 1 and only
        // "a" is matched at this level.
        int dot= from;
        while (dot < path.length && path[dot] != '.')
            dot++;
        // end is the offset of the document's trailing zero byte. Elements begin after the 4-byte
        // length prefix.
        int end= start + readInt(buffer, start) - 1;
        for (int pos= start + 4; pos < end; pos= next(pos)) {
            int name= pos + 1;
            int value= valueOffset(pos);
            // The name runs from after the type byte up to the zero byte at value - 1. Lengths are
            // compared first, so a name that only starts with the segment does not match.
            if (value - 1 - name == dot - from && Arrays.equals(buffer, name, value - 1, path, from, dot)) {
                if (dot == path.length)
                    return new int[] { pos, value };
                // The next segment is searched inside this element's value. Array elements are
                // named "0", "1" and so on, so "items.0.sku" works. A path through a scalar yields
                // null.
                return isContainer(buffer[pos]) ? find(value, path, dot + 1) : null;
            }
        }
        return null;
    }

    static boolean isContainer(byte type) {
        return type == BsonTypes.DOCUMENT || type == BsonTypes.ARRAY;
    }

    /**
     * Offset of the value of the element whose type byte is at pos.
     */
    int valueOffset(int pos) {
        return afterCString(pos + 1);
    }

    /**
     * Offset of the element after the one whose type byte is at pos.
     */
    int next(int pos) {
        int value= valueOffset(pos);
        switch (buffer[pos]) {
        // Double, date, timestamp and int64 values are a fixed 8 bytes.
        case 0x01: case 0x09: case 0x11: case 0x12: return value + 8;
        // String, JavaScript code and symbol: a 4-byte length, then that many bytes including the
        // terminator.
        case 0x02: case 0x0d: case 0x0e: return value + 4 + readInt(buffer, value);
        // Document, array and code with scope: the length prefix already counts itself.
        case 0x03: case 0x04: case 0x0f: return value + readInt(buffer, value);
        // Binary: a 4-byte length, one subtype byte, then the data.
        case 0x05: return value + 5 + readInt(buffer, value);
        case 0x07: return value + 12;
        case 0x08: return value + 1;
        // Regex: two zero-terminated strings, the pattern and the options.
        case 0x0b: return afterCString(afterCString(value));
        // DBPointer: a length-prefixed string followed by a 12-byte ObjectId, so 4 + 12 = 16 plus
        // the string length.
        case 0x0c: return value + 16 + readInt(buffer, value);
        case 0x10: return value + 4;
        case 0x13: return value + 16;
        // Null, undefined, min key and max key, and any unlisted type, take no value bytes.
        default: return value;
        }
    }

    /**
     * Offset after the zero-terminated string at pos.
     */
    private int afterCString(int pos) {
        while (buffer[pos] != 0)
            pos++;
        return pos + 1;
    }

    static int readInt(byte[] b, int pos) {
        // Little-endian, as BSON stores integers.
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | (b[pos + 3] & 0xff) << 24;
    }

    static long readLong(byte[] b, int pos) {
        // The low word is masked so its sign bit does not spread into the high word.
        return (readInt(b, pos) & 0xffffffffL) | (long) readInt(b, pos + 4) << 32;
    }

    /**
     * The element's value as Java reads it: Double, String, Integer, Long, BigDecimal, Boolean,
     * Instant for a date, byte[] for binary data, hex text for an ObjectId and JSON text for a
     * document or an array; null for a missing or null element.
     */
    public static Object value(byte[] b, int[] location) {
        if (location == null)
            return null;
        int v= location[1];
        switch (b[location[0]]) {
        case 0x01: return Double.longBitsToDouble(readLong(b, v));
        // The length prefix counts the terminating zero byte, hence the -1.
        case 0x02: return new String(b, v + 4, readInt(b, v) - 1, StandardCharsets.UTF_8);
        case 0x03: case 0x04: return json(b, location);
        // Skips the 4-byte length and the subtype byte.
        case 0x05: return Arrays.copyOfRange(b, v + 5, v + 5 + readInt(b, v));
        case 0x07: return new ObjectId(Arrays.copyOfRange(b, v, v + 12)).toHexString();
        case 0x08: return b[v] != 0;
        case 0x09: return Instant.ofEpochMilli(readLong(b, v));
        case 0x10: return readInt(b, v);
        // Only the high 4 bytes, seconds read unsigned, are used; the increment in the low 4 bytes
        // is dropped.
        case 0x11: return Instant.ofEpochSecond(readInt(b, v + 4) & 0xffffffffL);
        case 0x12: return readLong(b, v);
        // The low 64 bits come first in the buffer, so the high word is read at v + 8.
        case 0x13: return Decimal128.fromIEEE754BIDEncoding(readLong(b, v + 8), readLong(b, v)).bigDecimalValue();
        default: return null;
        }
    }

    /**
     * The JSON text of a document or array element.
     */
    public static String json(byte[] b, int[] location) {
        int v= location[1];
        if (b[location[0]] == BsonTypes.DOCUMENT)
            return new RawBsonDocument(b, v, readInt(b, v)).toJson();
        // The array is wrapped in a document under key "a" and serialized. The text after the
        // first colon, minus the closing brace, is kept, so {"a": [1, 2]} yields [1, 2].
        String wrapped= new BsonDocument("a", new RawBsonArray(b, v, readInt(b, v))).toJson();
        return wrapped.substring(wrapped.indexOf(':') + 1, wrapped.length() - 1).trim();
    }
}
