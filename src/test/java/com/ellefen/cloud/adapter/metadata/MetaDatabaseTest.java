/*
 * Exercises MetaDatabase against an in-memory server, seeded before each test with an orders
 * collection and a customers collection. The items and parts arrays in orders become child tables.
 * The first open writes a config file and a native schema file under the temp dir. Later tests
 * reopen from those files, force a rebuild, refresh from the server, look up tables and columns,
 * resolve adapters and round-trip the config writer through attach. Each mismatched request is
 * checked by the vendor code it raises.
 */
package com.ellefen.cloud.adapter.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.cloud.adapter.AdapterConnection;
import com.ellefen.cloud.adapter.StandIn;
import com.ellefen.cloud.adapter.schematool.SchemaViewEntry;
import com.ellefen.cloud.sql.CloudSqlException;
import com.ellefen.cloud.sql.ParseTree;
import com.ellefen.cloud.sql.lib.FileManager;
import com.ellefen.cloud.sql.persist.ConnectionProperties;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetaDatabaseTest {
    @TempDir
    Path dir;
    StandIn server;

    @BeforeEach
    void start() {
        server= new StandIn();
        // The first order has items holding a parts array, which yields the tables orders_items
        // and orders_items_parts; the second order has no items.
        server.insert("orders",
            "{_id: 1, customer: 'ann', items: [{sku: 'p1', parts: [{pn: 'x'}]}, {sku: 'p2'}]}",
            "{_id: 2, customer: 'bob'}");
        server.insert("customers", "{_id: 'ann', city: 'Oslo'}");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private static List<String> names(AdapterConnection connection) {
        // Table names in the order the connection lists them.
        return connection.getTables().stream().map(t -> t.getMetaData().getName()).collect(Collectors.toList());
    }

    /**
     * Starts from the default properties and applies one change. It returns the vendor code of the
     * failed open, and the test fails if no CloudSqlException is thrown.
     */
    private int vendorCode(MetaDatabase db, Consumer<ConnectionProperties> change) {
        ConnectionProperties props= server.props("");
        change.accept(props);
        return assertThrows(CloudSqlException.class, () -> StandIn.open(db, props)).getVendorCode();
    }

    @Test
    void createWritesConfigAndNativeAndOpensEveryTable() throws Exception {
        // No files exist yet, so this open samples the server and creates them.
        AdapterConnection connection= StandIn.open(StandIn.database(dir), server.props(""));

        // Array tables are named by joining the collection and array path with underscores.
        assertEquals(List.of("customers", "orders", "orders_items", "orders_items_parts"), names(connection));
        String config= Files.readString(dir.resolve("shop.config"));
        assertTrue(config.contains("version=\"2\""), config);
        assertTrue(config.contains("<User name=\"ann\" defaultSchema=\"PUBLIC\">"), config);
        assertTrue(config.contains("<Map name=\"PUBLIC\" type=\"MongoDB\">"), config);
        // The connection string is stored without the empty trailing option that props appends.
        assertTrue(config.contains("<SessionOptions>host=127.0.0.1;port=" + server.port + ";database=shop</SessionOptions>"), config);
        // samplesize=100 is written even though the request gave no config options.
        assertTrue(config.contains("<ConfigOptions>samplesize=100</ConfigOptions>"), config);
        assertTrue(config.contains("<Table name=\"orders_items_parts\"/>"), config);
        // The native file names columns by their dotted document path.
        assertTrue(Files.readString(dir.resolve("shop.PUBLIC.native")).contains("name=\"items.parts.pn\""));
    }

    @Test
    void reopenReadsTheFilesWithoutTheServerAndChecksTheRequest() throws Exception {
        MetaDatabase db= StandIn.database(dir);
        StandIn.open(db, server.props(""));
        // Stopping the server after the first open shows that the following opens read only the
        // files.
        server.server.shutdownNow();

        // Reopening through the same MetaDatabase and through a new one over the same files both
        // give four tables, and nocache=false still needs no server.
        assertEquals(4, names(StandIn.open(db, server.props(""))).size());
        MetaDatabase again= StandIn.database(dir);
        assertEquals(4, names(StandIn.open(again, server.props("nocache=false"))).size());

        // A schema, config options or connection string other than what the files record each fail
        // with 9090.
        assertEquals(-9090, vendorCode(StandIn.database(dir), p -> p.put("cloudschema", "OTHER")));
        assertEquals(-9090, vendorCode(again, p -> p.put("cloudconfigoptions", "samplesize=5")));
        assertEquals(-9090, vendorCode(again, p -> p.put("cloudconnectionstring", "host=localhost")));
        // A user the config does not know fails with 9037.
        assertEquals(-9037, vendorCode(StandIn.database(dir), p -> p.put("clouduser", "bob")));
        // An unrecognised cloudcreatedb value fails with 9505.
        assertEquals(-9505, vendorCode(again, p -> p.put("cloudcreatedb", "sometimes")));
        // With cloudcreatedb=no and no files at the path, the open fails with 465 and creates
        // nothing.
        assertEquals(-465, vendorCode(StandIn.database(dir.resolve("none")), p -> p.put("cloudcreatedb", "no")));
    }

    @Test
    void forcenewDeletesStaleFilesAndCreatesAgain() throws Exception {
        StandIn.open(StandIn.database(dir), server.props(""));
        Files.writeString(dir.resolve("shop.log"), "old");
        Files.writeString(dir.resolve("shop.app.log"), "old");
        server.insert("reviews", "{_id: 1, stars: 5}");

        ConnectionProperties props= server.props("");
        props.put("cloudcreatedb", "forcenew");
        // forcenew deletes the database's log files and samples the server again, so the
        // collection added after the first open appears.
        AdapterConnection connection= StandIn.open(StandIn.database(dir), props);

        assertFalse(Files.exists(dir.resolve("shop.log")));
        assertFalse(Files.exists(dir.resolve("shop.app.log")));
        assertTrue(names(connection).contains("reviews"));
        assertTrue(Files.readString(dir.resolve("shop.PUBLIC.native")).contains("reviews"));
    }

    @Test
    void refreshReadsNewCollections() throws Exception {
        MetaDatabase db= StandIn.database(dir);
        AdapterConnection connection= StandIn.open(db, server.props(""));
        server.insert("reviews", "{_id: 1, stars: 5}");
        // A collection inserted after the open is absent until the metadata is refreshed.
        assertNull(db.getTable("reviews"));

        // Re-reading through the open connection's database adds the new collection and its stars
        // column.
        db.refreshMetadata(connection.getDatabase(), null, true, null);

        assertNotNull(db.getTable("reviews").getTableDef("stars"));
    }

    @Test
    void lookUps() throws Exception {
        MetaDatabase db= StandIn.database(dir);
        StandIn.open(db, server.props(""));

        // Model entries follow the table order, so entry 0 is customers.
        assertEquals("customers", db.getModel().getEntry(0).getTable().getMetaData().getName());
        ParseTree.Identifier column= new ParseTree.Identifier("customer", new ParseTree.Identifier("orders", null));
        // A known column resolves to its table's metadata object.
        assertSame(db.getTable("orders").getMetaData(), db.getColumn(column));
        // city belongs to customers, so qualifying it with orders finds nothing.
        assertNull(db.getColumn(new ParseTree.Identifier("city", new ParseTree.Identifier("orders", null))));
        assertEquals(List.of("PUBLIC", "PUBLIC"), db.getUser("ann").getUseSchemas());
        // A user the config does not know still gets PUBLIC as default schema.
        assertEquals("PUBLIC", db.getDefaultSchema("nobody"));
        assertEquals("MongoDB", db.getMapping().getAdapterName());
        assertEquals("PUBLIC", db.getMapping().getName());
    }

    @Test
    void getAdapterCachesListedFactories() throws Exception {
        MetaDatabase db= StandIn.database(dir);

        // The factory for a listed adapter is created once and returned again on later calls.
        assertSame(db.getAdapter("MongoDB"), db.getAdapter("MongoDB"));
        // An unlisted name gives null instead of an error.
        assertNull(db.getAdapter("Unlisted"));
        // This name fails with 458, and the message names the factory class it refers to.
        CloudSqlException e= assertThrows(CloudSqlException.class, () -> db.getAdapter("Salesforce"));
        assertEquals(-458, e.getVendorCode());
        assertTrue(e.getMessage().contains("com.ellefen.cloud.adapter.sforce.SfFactory"), e.getMessage());
    }

    @Test
    void configWriterWritesWhatAttachReads() throws Exception {
        MetaDatabase db= StandIn.database(dir);
        // Writes the config directly, without an open, so attach reads only what the writer
        // produced.
        try (OutputStream os= new FileOutputStream(dir.resolve("shop.config").toFile())) {
            new MetaConfigWriter(db.errorFactory).writeConfig("MongoDB", "ann", "SALES", "host=h;port=1;database=d",
                "samplesize=7", List.of(new SchemaViewEntry("orders")), os);
        }
        db.attach(new FileManager(), db.getAdapter("MongoDB"), null);

        // Every value the writer was given comes back through the mapping, and the user's default
        // schema becomes SALES.
        assertEquals("SALES", db.getMapping().getName());
        assertEquals("host=h;port=1;database=d", db.getMapping().getSessionOptions());
        assertEquals("samplesize=7", db.getMapping().getConfigOptions());
        assertEquals("orders", db.getMapping().getSchemaView().get(0).getTableName());
        assertEquals("SALES", db.getDefaultSchema("ann"));

        // A version 1 file uses a Schema element in place of Map and has no schema view, so
        // getSchemaView is null.
        Files.writeString(dir.resolve("shop.config"), "<Database version=\"1\"><User name=\"ann\" defaultSchema=\"OLD\"/>"
            + "<Schema name=\"OLD\" type=\"MongoDB\"><SessionOptions>host=h</SessionOptions></Schema></Database>");
        db.attach(new FileManager(), db.getAdapter("MongoDB"), null);
        assertEquals("OLD", db.getMapping().getName());
        assertNull(db.getMapping().getSchemaView());

        // Version 3 is rejected with 9547.
        Files.writeString(dir.resolve("shop.config"), "<Database version=\"3\"/>");
        assertEquals(-9547, assertThrows(CloudSqlException.class,
            () -> db.attach(new FileManager(), db.getAdapter("MongoDB"), null)).getVendorCode());
    }
}
