/*
 * Adds to TableDef only a link to the parent table, and isArrayObject is true exactly for child
 * tables built from arrays of documents.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.metadata.TableDef;

/**
 * A table of a MongoDB database: a collection, or a child table whose rows are the elements of an
 * array of documents.
 */
public class MongoDBTable extends TableDef {
    /**
     * The table whose documents or elements hold a child table's array; null for a collection.
     */
    public final MongoDBTable parentTable;

    public MongoDBTable(String name, MongoDBTable parentTable) {
        super(name);
        this.parentTable= parentTable;
    }

    public boolean isArrayObject() {
        return parentTable != null;
    }
}
