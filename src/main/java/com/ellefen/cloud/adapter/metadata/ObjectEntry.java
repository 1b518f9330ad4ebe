/*
 * Ties an entry of the schema model to the SchemaTable it lists.
 */
package com.ellefen.cloud.adapter.metadata;

/**
 * An entry of the schema model.
 */
public class ObjectEntry {
    private final SchemaTable table;

    public ObjectEntry(SchemaTable table) {
        this.table= table;
    }

    public SchemaTable getTable() {
        return table;
    }
}
