/*
 * Describes how one column maps onto MongoDB data: its SQL type chooses the ValueReader, its BSON
 * field name is held in a BsonKey, and its flag bits give its role. It also keeps links to its
 * table and to the array root it lies under. getParent resolves parentReference lazily by
 * searching this table and then its parent tables, and keeps the first match.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.metadata.FieldDef;
import com.ellefen.cloud.adapter.metadata.ObjectMetaData;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonKey;

/**
 * A column of a MongoDB table. Columns of a child table are named by their path, as "items.sku";
 * its array root is the document column named after the array, as "items".
 */
public class MongoDBColumn extends FieldDef {
    /**
     * The flags are single bits combined with |, so KEY | IN_ARRAY = 3 makes both isKey and
     * isInArray true.
     */
    public static final int KEY= 1;
    public static final int IN_ARRAY= 2;
    public static final int ARRAY_ROOT= 4;
    public static final int DOCUMENT= 8;
    public static final int VIRTUAL= 16;
    public static final int OBJECT= 32;

    private final MongoDBTable table;
    private final String alias;
    private final String type;
    private final int flags;
    private final String field;
    /**
     * Set once from field in the constructor.
     */
    private final BsonKey key= new BsonKey();
    /**
     * The key of an array root's array, inside its parent's element or at the top of the document.
     */
    public final BsonKey arrayKey;
    /**
     * Name of the array root that this column lies under, in this table or a parent table.
     */
    public String parentReference;
    /**
     * In a child table, the in-array column that makes its rows.
     */
    String idPath;
    /**
     * Holds getParent's result once one is found.
     */
    private MongoDBColumn parent;

    /**
     * field is the column's BSON name inside its document or array element; flags joins KEY,
     * IN_ARRAY, ARRAY_ROOT, DOCUMENT, VIRTUAL and OBJECT.
     */
    public MongoDBColumn(MongoDBTable table, String name, String alias, String type, int flags, String field) {
        super(name);
        this.table= table;
        this.alias= alias;
        this.type= type;
        this.flags= flags;
        this.field= field;
        key.set(field);
        // For an array root, arrayKey is the very same BsonKey object as key; for any other column
        // it is null.
        arrayKey= isArrayRoot() ? key : null;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * The SQL type name: VARCHAR, INTEGER, BIGINT, DOUBLE, DECIMAL, BOOLEAN, TIMESTAMP or VARBINARY.
     */
    public String getType() {
        return type;
    }

    public BsonKey getKey() {
        return key;
    }

    String getField() {
        return field;
    }

    int getFlags() {
        return flags;
    }

    public ValueReader<?> getValueReader() {
        // A switch on a String throws NullPointerException when type is null. VARCHAR and any name
        // not listed fall through to StringValueReader. Each reader is a shared singleton.
        switch (type) {
        case "INTEGER": return IntegerValueReader.INSTANCE;
        case "BIGINT": return LongValueReader.INSTANCE;
        case "DOUBLE": return DoubleValueReader.INSTANCE;
        case "DECIMAL": return DecimalValueReader.INSTANCE;
        case "BOOLEAN": return BooleanValueReader.INSTANCE;
        case "TIMESTAMP": return TimestampValueReader.INSTANCE;
        case "VARBINARY": return BinaryValueReader.INSTANCE;
        default: return StringValueReader.INSTANCE;
        }
    }

    /**
     * The table the column belongs to.
     */
    public ObjectMetaData getObjectMetaData() {
        return table;
    }

    public String getIdPath() {
        return idPath;
    }

    /**
     * The column named by parentReference, looked up in this table and then in its parent tables;
     * null when there is none.
     */
    public MongoDBColumn getParent() {
        // The search starts in this column's table and moves outward through parentTable; e.g. a
        // parentReference of items not found in a child table is looked up in its parent orders.
        // Once a match is found it is cached, so a later change to parentReference has no effect.
        // When nothing matches, the search runs again on each call. The cast expects the tables to
        // hold MongoDBColumn columns.
        for (MongoDBTable t= table; parent == null && parentReference != null && t != null; t= t.parentTable)
            parent= (MongoDBColumn) t.findColumn(parentReference);
        return parent;
    }

    public boolean isKey() {
        // Each test masks a single bit, so flags 12 (ARRAY_ROOT | DOCUMENT) make isArrayRoot and
        // isDocumentColumn true and the others false.
        return (flags & KEY) != 0;
    }

    public boolean isInArray() {
        return (flags & IN_ARRAY) != 0;
    }

    public boolean isArrayRoot() {
        return (flags & ARRAY_ROOT) != 0;
    }

    public boolean isDocumentColumn() {
        return (flags & DOCUMENT) != 0;
    }

    public boolean isVirtual() {
        return (flags & VIRTUAL) != 0;
    }

    public boolean isObject() {
        return (flags & OBJECT) != 0;
    }
}
