/*
 * Collects the adapter-specific steps of opening a database. These are configuring from connection
 * properties, building an identity from the connection string, parsing config options, and
 * creating the adapter database, its metadata loader and a schema model factory.
 */
package com.ellefen.cloud.adapter;

import com.ellefen.cloud.adapter.metadata.MetaDatabase;
import com.ellefen.cloud.adapter.metadata.MetaLoader;
import com.ellefen.cloud.adapter.metadata.SchemaModelFactory;
import com.ellefen.cloud.sql.CloudSqlException;
import com.ellefen.cloud.sql.persist.ConnectionProperties;

/**
 * What MetaDatabase opens an adapter's databases through. Implementations are loaded by
 * MetaDatabase.getAdapter through a (String) or (String, String) constructor.
 */
public interface AdapterFactory {
    void configure(ConnectionProperties props) throws CloudSqlException;

    /**
     * True when every user connects with an identity of his own.
     */
    boolean usesUserIdentity();

    /**
     * Turns a connection string such as host=h;port=27017;database=shop into the identity that
     * names the data source.
     */
    AdapterIdentity createIdentity(String connectionString) throws CloudSqlException;

    /**
     * Parses {@code key=value;key=value} config options, completed with their defaults.
     */
    ConnectOptions parseConfigOptions(String configOptions) throws CloudSqlException;

    AdapterDatabase createDatabase(AdapterConnection connection, AdapterIdentity identity, MetaDatabase database) throws CloudSqlException;

    /**
     * The loader is given the parsed config options together with the MetaDatabase it loads for.
     */
    MetaLoader createLoader(MetaDatabase database, ConnectOptions configOptions) throws CloudSqlException;

    /**
     * The returned factory is filled through its with methods before build is called.
     */
    SchemaModelFactory createSchemaModelFactory();
}
