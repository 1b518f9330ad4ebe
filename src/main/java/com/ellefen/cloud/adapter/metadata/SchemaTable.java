/*
 * Wraps one TableDef and hands it out as the table's metadata.
 */
package com.ellefen.cloud.adapter.metadata;

/**
 * A table of the schema model.
 */
public class SchemaTable {
    private final TableDef tableDef;

    public SchemaTable(TableDef tableDef) {
        this.tableDef= tableDef;
    }

    public ObjectMetaData getMetaData() {
        return tableDef;
    }

    /**
     * The definition that holds that column; null when the table has none.
     */
    public TableDef getTableDef(String columnName) {
        // Since the table has only the one definition, the result is that definition when
        // findColumn finds an exact name match, and null otherwise.
        return tableDef.findColumn(columnName) == null ? null : tableDef;
    }
}
