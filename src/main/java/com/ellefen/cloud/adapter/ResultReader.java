/*
 * Walks the rows of a query. seekTo places the reader, each read call advances it, and close ends
 * it.
 */
package com.ellefen.cloud.adapter;

import com.ellefen.cloud.sql.CloudSqlException;

/**
 * Reads the rows of a query.
 */
public interface ResultReader extends DataReader {
    /**
     * Moves to the next row; false at the end.
     */
    boolean read() throws CloudSqlException;

    void close() throws CloudSqlException;

    /**
     * A caller places the reader with seekTo before the first read, as ShopExample does with row
     * 0.
     */
    void seekTo(int row) throws CloudSqlException;

    ResultReader nestedReader(int i) throws CloudSqlException;
}
