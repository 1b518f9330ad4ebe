/*
 * A plain map from setting names to string values, filled with put.
 */
package com.ellefen.cloud.sql.persist;

import java.util.HashMap;

/**
 * The properties a connection is opened with, such as "clouduser" or "cloudconnectionstring".
 */
public class ConnectionProperties extends HashMap<String,String> {
    private static final long serialVersionUID = 1L;

    /**
     * Null when the key is not set.
     */
    public String getValue(String key) {
        // Same lookup as get, so a key mapped to null also gives null.
        return get(key);
    }
}
