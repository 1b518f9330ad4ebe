/*
 * Subclasses fill tables, either from the server through readFromDatabase or from a .native file
 * through readNative. The file is one that writeNative produced. merge then publishes the loaded
 * tables to an AdapterDatabase, filtered by a schema view when one is given.
 */
package com.ellefen.cloud.adapter.metadata;

import com.ellefen.cloud.adapter.AdapterDatabase;
import com.ellefen.cloud.adapter.schematool.SchemaViewEntry;
import com.ellefen.cloud.sql.CloudSqlException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the tables of a database, from its server or from the .native file that writeNative wrote.
 */
public abstract class MetaLoader {
    /**
     * The tables of the last load.
     */
    protected final List<TableDef> tables= new ArrayList<TableDef>();

    /**
     * False when the file can't be used.
     */
    public abstract boolean readNative(String file, InputStream in, String databaseName) throws CloudSqlException;

    public abstract void readFromDatabase(AdapterDatabase database) throws CloudSqlException;

    public abstract void writeNative(OutputStream out) throws CloudSqlException;

    /**
     * Hands the loaded tables to the adapter database; with a schema view, only the tables it lists.
     */
    public void merge(AdapterDatabase database, List<SchemaViewEntry> schemaView) {
        // Working on a copy means filtering never removes tables from the loader's own list.
        List<TableDef> merged= new ArrayList<TableDef>(tables);
        if (schemaView != null) {
            Set<String> names= new HashSet<String>();
            for (SchemaViewEntry entry : schemaView)
                names.add(entry.getTableName());
            // Names are matched exactly and with case. With tables A, B and C and a view of B and
            // D, only B is kept; a view name without a table is ignored.
            merged.removeIf(table -> !names.contains(table.getName()));
        }
        database.setTables(merged);
    }
}
