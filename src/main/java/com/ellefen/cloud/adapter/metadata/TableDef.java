/*
 * Keeps a table name and its columns in the order addColumn received them, so a column's index is
 * its position in that order.
 */
package com.ellefen.cloud.adapter.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The definition of a table: its name and columns.
 */
public class TableDef implements ObjectMetaData {
    private final String name;
    private final List<FieldDef> columns= new ArrayList<FieldDef>();

    public TableDef(String name) {
        this.name= name;
    }

    public String getName() {
        return name;
    }

    /**
     * A table referenced as it is refers to itself.
     */
    public ObjectMetaData getReferencedObject() {
        return this;
    }

    /**
     * Duplicates are not checked; a repeated name is stored again.
     */
    public void addColumn(FieldDef column) {
        columns.add(column);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public FieldDef getColumn(int i) {
        // An index outside 0 to getColumnCount() - 1 throws IndexOutOfBoundsException from
        // List.get.
        return columns.get(i);
    }

    public FieldDef findColumn(String name) {
        for (FieldDef column : columns) {
            // The name is compared exactly and with case, and the first column with that name
            // wins.
            if (column.getName().equals(name))
                return column;
        }
        return null;
    }
}
