/*
 * Collects the tables handed over by addTable, in call order, together with the adapter database
 * they belong to. getDatabase reports the database given with the latest addTable call, and it
 * stays null until the first call.
 */
package com.ellefen.cloud.adapter;

import com.ellefen.cloud.adapter.metadata.SchemaTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection opened by MetaDatabase.open: the tables it can read, bound to their adapter database.
 */
public class AdapterConnection {
    private final List<SchemaTable> tables= new ArrayList<SchemaTable>();
    private AdapterDatabase database;

    /**
     * adapterName is the name of the database's adapter, the one a MetaDatabase was made for.
     */
    public AdapterConnection(String adapterName) {
    }

    public void addTable(AdapterDatabase database, SchemaTable table) {
        this.database= database;
        tables.add(table);
    }

    public AdapterDatabase getDatabase() {
        return database;
    }

    /**
     * Returns the connection's own list rather than a copy, so a caller that changes it changes
     * the connection's tables.
     */
    public List<SchemaTable> getTables() {
        return tables;
    }
}
