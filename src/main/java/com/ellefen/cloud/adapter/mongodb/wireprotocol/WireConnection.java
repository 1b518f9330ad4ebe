/*
 * Wraps the MongoDB Java driver for the adapter, and configure must run first. It tries hosts in
 * turn until a ping succeeds, then keeps that client and database. find and aggregate each close
 * the previous cursor, reset the statistics and leave an iterator of raw documents. fetchMore
 * reports how many documents are ready, and readDocument copies the next one's bytes into a
 * BsonReader. An aggregate's result is gathered at once and wrapped in a single reply document, so
 * only one document is ever read for it.
 */
package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.mongodb.CursorStatistics;
import com.ellefen.cloud.adapter.mongodb.ServerDescription;
import com.ellefen.cloud.sql.CloudSqlException;
import com.ellefen.cloud.sql.error.ErrorFactory;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCommandException;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.ByteBuf;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;

/**
 * The connection to a MongoDB server, through the MongoDB Java driver: one database, and one open
 * cursor at a time whose documents reach a BsonReader as raw bytes.
 */
public class WireConnection {
    /**
     * True while the open cursor is an aggregate's: one reply document with result and ok.
     */
    public boolean aggregationResult;
    /**
     * Set by the SQL layer when the aggregated query has a HAVING clause, so an empty result is valid.
     */
    public boolean havingClause;
    private final String databaseName;
    private MongoClient client;
    private MongoDatabase database;
    /**
     * Taken from the server description in configure and passed to every find, so the driver
     * fetches that many documents per round trip.
     */
    private int batchSize;
    /**
     * Null after an aggregate, while documents then iterates the single reply; fetchMore relies on
     * that difference to report a batch of one.
     */
    private MongoCursor<RawBsonDocument> cursor;
    private Iterator<RawBsonDocument> documents;
    /**
     * Replaced by a fresh object on each find or aggregate, so a reference taken earlier keeps
     * only the previous cursor's counts.
     */
    private CursorStatistics statistics= new CursorStatistics();

    public WireConnection(String databaseName) {
        this.databaseName= databaseName;
    }

    /**
     * Connects to the primary host or, when it cannot be reached, to the next host that pickHost
     * gives, and takes the batch size.
     */
    public void configure(ServerDescription description) throws CloudSqlException {
        batchSize= description.getBatchSize();
        // The same timeout bounds server selection and the socket connect for each candidate, so
        // an unreachable host costs about that many milliseconds before the next is tried.
        int timeout= description.getConnectTimeout();
        // Keeps the last failure so the error raised after every host fails carries a cause; it
        // stays null if the description yields no host at all.
        MongoException failure= null;
        // The primary is always tried first, and the loop ends when pickHost returns null.
        for (String host= description.getPrimaryHost(); host != null; host= description.pickHost()) {
            ServerAddress address= new ServerAddress(host);
            // Each candidate client is bound to one address, so the ping tests exactly that host.
            MongoClient candidate= MongoClients.create(MongoClientSettings.builder()
                .applyToClusterSettings(b -> b.hosts(List.of(address)).serverSelectionTimeout(timeout, TimeUnit.MILLISECONDS))
                .applyToSocketSettings(b -> b.connectTimeout(timeout, TimeUnit.MILLISECONDS))
                .build());
            try {
                // Creating the client does not contact the server; the ping forces a connection
                // and turns an unreachable host into a MongoException.
                candidate.getDatabase(databaseName).runCommand(new BsonDocument("ping", new BsonInt32(1)));
                client= candidate;
                database= candidate.getDatabase(databaseName);
                // Records the host that answered, so the description names the host actually in
                // use.
                description.setHost(host);
                return;
            } catch (MongoException e) {
                // Closes the failed client so it does not outlive the attempt.
                candidate.close();
                failure= e;
            }
        }
        // Reached only when every host failed; the error names the primary host even when a later
        // host failed last.
        throw ErrorFactory.wrap(failure, 9507, description.getPrimaryHost());
    }

    public String getServerVersion() {
        // Runs buildInfo on each call, so it needs a configured connection and costs one round
        // trip.
        return database.runCommand(new BsonDocument("buildInfo", new BsonInt32(1))).getString("version");
    }

    /**
     * The statistics of the cursor opened last.
     */
    public CursorStatistics getStatistics() {
        return statistics;
    }

    public List<String> collectionNames() {
        return database.listCollectionNames().into(new ArrayList<String>());
    }

    /**
     * Opens a cursor over the collection's documents; a limit of 0 reads them all.
     */
    public void find(String collection, int limit) {
        // Only one cursor is kept, so any cursor still open is released first.
        closeCursor();
        aggregationResult= false;
        statistics= new CursorStatistics();
        // Raw documents keep the server bytes undecoded so readDocument can hand them on directly;
        // the driver treats a limit of 0 as no limit.
        cursor= database.getCollection(collection, RawBsonDocument.class).find().batchSize(batchSize).limit(limit).cursor();
        // The cursor is itself the iterator, so advancing documents advances the server cursor and
        // fetches later batches.
        documents= cursor;
    }

    /**
     * Runs the pipeline. Its rows come as one reply document {result: [...], ok: 1}; a pipeline the
     * server refuses gives the server's error reply (errmsg, code) instead.
     */
    public void aggregate(String collection, List<BsonDocument> pipeline) {
        closeCursor();
        aggregationResult= true;
        statistics= new CursorStatistics();
        BsonDocument reply;
        try {
            // The whole result is collected into memory before any row is read.
            List<BsonDocument> rows= database.getCollection(collection, BsonDocument.class).aggregate(pipeline).into(new ArrayList<BsonDocument>());
            // Shaped like a server command reply, with ok as the double 1.
            reply= new BsonDocument("result", new BsonArray(rows)).append("ok", new BsonDouble(1));
        } catch (MongoCommandException e) {
            // The server's error reply becomes the one document the reader sees, so the failure
            // surfaces only when that document is read.
            reply= e.getResponse();
        }
        // Encodes the reply to raw bytes and leaves cursor null, so fetchMore reports 1.
        documents= List.of(new RawBsonDocument(reply, new BsonDocumentCodec())).iterator();
    }

    /**
     * The number of documents in the next batch; 0 at the end.
     */
    public int fetchMore() {
        // A missing cursor and an exhausted one both report 0.
        if (documents == null || !documents.hasNext())
            return 0;
        // hasNext may fetch the next batch, after which available counts the documents already
        // fetched in it.
        return cursor == null ? 1 : cursor.available();
    }

    public void readDocument(BsonReader reader) {
        // Precondition: fetchMore returned more than 0; next throws when no document remains.
        ByteBuf bytes= documents.next().getByteBuffer();
        // Copies the bytes out because the reader is loaded with a plain array.
        byte[] document= new byte[bytes.remaining()];
        bytes.get(document);
        reader.load(document);
    }

    public void closeCursor() {
        if (cursor != null)
            cursor.close();
        // Both fields are cleared, so fetchMore reports 0 afterwards and an aggregate's iterator
        // is dropped as well.
        cursor= null;
        documents= null;
    }

    public void close() {
        closeCursor();
        // configure must have succeeded, or client is null here.
        client.close();
    }
}
