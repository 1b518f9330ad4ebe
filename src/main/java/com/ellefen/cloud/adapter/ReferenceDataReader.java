/*
 * Extends column access to a referenced table and can open a reader over nested rows by index.
 */
package com.ellefen.cloud.adapter;

import com.ellefen.cloud.sql.CloudSqlException;

/**
 * Reads the columns of a referenced table for the row of its owner.
 */
public interface ReferenceDataReader extends DataReader {
    ResultReader nestedReader(int i) throws CloudSqlException;
}
