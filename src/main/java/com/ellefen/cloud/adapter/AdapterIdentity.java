/*
 * Parses a connection string with the identity keys chosen by the caller, and getIdentityString
 * keeps only those keys.
 */
package com.ellefen.cloud.adapter;

/**
 * The options of a connection string; its identity string names the data source, whatever other
 * options the string has.
 */
public class AdapterIdentity extends ConnectOptions {
    public AdapterIdentity(String connectionString, String... identityKeys) {
        super(connectionString, identityKeys);
    }

    public String getIdentityString() {
        return getIdentity();
    }

    /**
     * True when the connection string asks to bypass the cached metadata, with {@code nocache=true}.
     */
    public boolean isNoCache() {
        // The lookup uses the lower-case key the options are stored under, so NoCache=TRUE also
        // matches; an absent key yields null and therefore false.
        return "true".equalsIgnoreCase(getValue("nocache"));
    }
}
