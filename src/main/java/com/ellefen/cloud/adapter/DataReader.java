/*
 * Gives access to the current row's columns by selected-column index, by a path read as a given
 * type, or through a reader for a referenced table.
 */
package com.ellefen.cloud.adapter;

import com.ellefen.cloud.sql.CloudSqlException;
import com.ellefen.cloud.sql.types.DataType;

/**
 * Reads the selected columns of the current row.
 */
public interface DataReader {
    int getColumnCount();

    ReferenceDataReader getReference(int i) throws CloudSqlException;

    Object getValue(String path, DataType type) throws CloudSqlException;

    /**
     * The index is a position in the list of selected columns, counted from 0 up to
     * getColumnCount() - 1.
     */
    Object getColumnValue(int index) throws CloudSqlException;
}
