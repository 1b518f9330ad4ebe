/*
 * Turns connection-string and config options into MongoDB connections and metadata objects.
 * configure stores the connection options, and connect later reads its timeout and batch size from
 * them. connect builds a ServerDescription from the identity's host list and default port, then
 * applies it to a WireConnection opened on the identity's database. createLoader hands the parsed
 * config options to MongoDBLoader, which reads samplesize from them.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.AdapterConnection;
import com.ellefen.cloud.adapter.AdapterDatabase;
import com.ellefen.cloud.adapter.AdapterFactory;
import com.ellefen.cloud.adapter.AdapterIdentity;
import com.ellefen.cloud.adapter.ConnectOptions;
import com.ellefen.cloud.adapter.metadata.MetaDatabase;
import com.ellefen.cloud.adapter.metadata.MetaLoader;
import com.ellefen.cloud.adapter.metadata.SchemaModelFactory;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireConnection;
import com.ellefen.cloud.sql.CloudSqlException;
import com.ellefen.cloud.sql.persist.ConnectionProperties;

/**
 * The adapter factory for "MongoDB". A connection string such as
 * {@code host=127.0.0.1;port=27017;database=shop} names the server and database: host, port and
 * database make its identity. Its other options are {@code connecttimeout} (milliseconds),
 * {@code batchsize} and {@code nocache=true}. The config option {@code samplesize} is how many
 * documents of each collection the loader reads.
 */
public class MongoDBFactory implements AdapterFactory {
    /**
     * Only these keys of the connection string go into an AdapterIdentity, so two strings that
     * differ only in other options yield equal key values.
     */
    private static final String[] IDENTITY_KEYS= { "host", "port", "database" };

    /**
     * Starts from options built from null, so connect falls back to its defaults if configure was
     * never called.
     */
    private ConnectOptions connectOptions= new ConnectOptions(null);

    /**
     * MetaDatabase.getAdapter hands in the database's adapter name; this factory serves MongoDB alone.
     */
    public MongoDBFactory(String adapterName) {
    }

    /**
     * Takes the connection string's options on how to connect.
     */
    public void configure(ConnectionProperties props) {
        connectOptions= new ConnectOptions(props.getValue("cloudconnectionstring"));
    }

    /**
     * Connections do not log in per user.
     */
    public boolean usesUserIdentity() {
        return false;
    }

    public AdapterIdentity createIdentity(String connectionString) {
        return new AdapterIdentity(connectionString, IDENTITY_KEYS);
    }

    public ConnectOptions parseConfigOptions(String configOptions) {
        // The prefix gives samplesize a value even when configOptions omits it. MongoDBLoader's
        // constructor depends on that, because it passes the value straight to Integer.parseInt.
        return new ConnectOptions("samplesize=100;" + configOptions, "samplesize");
    }

    public AdapterDatabase createDatabase(AdapterConnection connection, AdapterIdentity identity, MetaDatabase database) {
        return new AdapterDatabase(this, identity);
    }

    public MetaLoader createLoader(MetaDatabase database, ConnectOptions configOptions) {
        return new MongoDBLoader(configOptions);
    }

    public SchemaModelFactory createSchemaModelFactory() {
        return new SchemaModelFactory();
    }

    /**
     * Connects to the database of the identity. Its host may list several hosts, comma-separated:
     * the first is the primary, the others are tried when it cannot be reached.
     */
    public WireConnection connect(AdapterIdentity identity) throws CloudSqlException {
        ServerDescription description= new ServerDescription();
        // With host "a,b:27018" and port 27017, the primary becomes "a:27017" and the extra host
        // stays "b:27018".
        String[] hosts= identity.getValue("host").split(",");
        for (int i= 0; i < hosts.length; i++) {
            String host= hosts[i].trim();
            // A host that already carries a colon keeps its own port. Without a port option, hosts
            // are passed on as written.
            if (identity.getValue("port") != null && host.indexOf(':') < 0)
                host= host + ":" + identity.getValue("port");
            if (i == 0)
                description.setPrimaryHost(host);
            else
                description.addHost(host);
        }
        // The connect timeout defaults to 10000 ms and the batch size to 0 when the connection
        // string does not set them.
        description.setConnectTimeout(intOption("connecttimeout", 10000));
        description.setBatchSize(intOption("batchsize", 0));
        WireConnection connection= new WireConnection(identity.getValue("database"));
        description.applyTo(connection);
        return connection;
    }

    private int intOption(String key, int defaultValue) {
        String value= connectOptions.getValue(key);
        // A non-numeric option value makes Integer.parseInt throw NumberFormatException here, at
        // connect time rather than in configure.
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
