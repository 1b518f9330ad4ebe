/*
 * Starts an in-memory mongo-java-server on a free local port and keeps a driver client for seeding
 * documents into the shop database. It also builds the connection properties that point the SQL
 * layer at that server. Tests create one per test and close it afterwards, which shuts down the
 * client and then the server.
 */
package com.ellefen.cloud.adapter;

import com.ellefen.cloud.adapter.metadata.MetaDatabase;
import com.ellefen.cloud.sql.CloudSession;
import com.ellefen.cloud.sql.CloudSqlException;
import com.ellefen.cloud.sql.persist.ConnectionProperties;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Path;

import org.bson.BsonDocument;

/**
 * Test helper: mongo-java-server in memory on 127.0.0.1, database "shop", and the connection
 * properties that open it through MetaDatabase as the SQL layer would.
 */
public class StandIn implements AutoCloseable {
    public final MongoServer server= new MongoServer(new MemoryBackend());
    public final int port;
    private final MongoClient client;

    public StandIn() {
        // Port 0 lets the system pick a free port, which the next line reads back, so tests
        // running at once do not collide.
        server.bind("127.0.0.1", 0);
        port= server.getLocalAddress().getPort();
        client= MongoClients.create("mongodb://127.0.0.1:" + port);
    }

    public void insert(String collection, String... documents) {
        for (String json : documents)
            client.getDatabase("shop").getCollection(collection, BsonDocument.class).insertOne(BsonDocument.parse(json));
    }

    public ConnectionProperties props(String extraOptions) {
        ConnectionProperties props= new ConnectionProperties();
        props.put("clouduser", "ann");
        props.put("cloudschema", "PUBLIC");
        props.put("cloudadapter", "MongoDB");
        // extraOptions is appended after the database option; pass an empty string for none.
        props.put("cloudconnectionstring", "host=127.0.0.1;port=" + port + ";database=shop;" + extraOptions);
        return props;
    }

    public static AdapterConnection open(MetaDatabase db, ConnectionProperties props) throws CloudSqlException {
        // Opens with a fresh session on each call.
        return db.open(props, new CloudSession());
    }

    public static MetaDatabase database(Path dir) {
        // The database path is dir/shop, so its files appear in dir as shop.config,
        // shop.PUBLIC.native and so on.
        return new MetaDatabase("MongoDB", dir.resolve("shop").toString());
    }

    @Override
    public void close() {
        client.close();
        // shutdownNow drops live connections without waiting.
        server.shutdownNow();
    }
}
