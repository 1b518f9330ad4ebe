package com.ellefen.cloud.adapter.mongodb;

/**
 * Statistics of one server cursor.
 */
public class CursorStatistics {
    /**
     * Rows read through the cursor.
     */
    public int rowCount;
}
