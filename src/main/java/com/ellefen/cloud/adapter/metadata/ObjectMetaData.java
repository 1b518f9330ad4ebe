/*
 * Exposes a table's columns by position and by name; the table is also a reference to itself.
 */
package com.ellefen.cloud.adapter.metadata;

/**
 * A table's columns. A table can be referenced as it is.
 */
public interface ObjectMetaData extends ReferenceMetaData {
    int getColumnCount();

    /**
     * i runs from 0 to getColumnCount() - 1.
     */
    FieldDef getColumn(int i);

    /**
     * Null when the table has no column of that name.
     */
    FieldDef findColumn(String name);
}
