/*
 * Wraps each TableDef in a SchemaTable. The tables are kept both in a name-keyed map and in an
 * ordered entry list, in the order of the input definitions.
 */
package com.ellefen.cloud.adapter.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The tables a database shows, by name and in order.
 */
public class SchemaModel {
    public final LinkedHashMap<String,SchemaTable> tables= new LinkedHashMap<String,SchemaTable>();
    private final List<ObjectEntry> entries= new ArrayList<ObjectEntry>();

    public SchemaModel(List<TableDef> tableDefs) {
        for (TableDef tableDef : tableDefs) {
            SchemaTable table= new SchemaTable(tableDef);
            // A second definition with the same name replaces the map value but keeps its
            // position, while entries still gains a second entry. Two definitions named a
            // therefore give a map of 1 and an entry count of 2.
            tables.put(tableDef.getName(), table);
            entries.add(new ObjectEntry(table));
        }
    }

    public int getEntryCount() {
        return entries.size();
    }

    public ObjectEntry getEntry(int i) {
        return entries.get(i);
    }
}
