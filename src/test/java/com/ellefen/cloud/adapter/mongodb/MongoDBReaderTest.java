/*
 * Tests MongoDBReader over WireConnection against an in-memory server holding four orders. The
 * first order uses every BSON type plus nested items and parts arrays; the others have fewer
 * fields and a short, empty or absent items array. Setup opens the database with batchsize=2 and
 * connects a WireConnection straight from the factory. Each test opens a find or an aggregate,
 * builds a ResultQuery from the sampled metadata, and reads rows, nested readers or reference
 * readers. The context, fixed to UTC, also records the aggregation levels that a failed aggregate
 * reports.
 */
package com.ellefen.cloud.adapter.mongodb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellefen.cloud.adapter.AdapterConnection;
import com.ellefen.cloud.adapter.AdapterErrorFactory;
import com.ellefen.cloud.adapter.ResultReader;
import com.ellefen.cloud.adapter.StandIn;
import com.ellefen.cloud.adapter.metadata.MetaDatabase;
import com.ellefen.cloud.adapter.metadata.SchemaTable;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireConnection;
import com.ellefen.cloud.adapter.query.ReferenceQuery;
import com.ellefen.cloud.adapter.query.ResultQuery;
import com.ellefen.cloud.sql.CloudSqlException;
import com.ellefen.cloud.sql.types.DataType;
import com.ellefen.util.TimeZoneInfo;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.bson.BsonDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MongoDBReaderTest {
    @TempDir
    Path dir;
    StandIn server;
    MetaDatabase db;
    WireConnection connection;
    MongoDBContext context= new MongoDBContext(new TimeZoneInfo(TimeZone.getTimeZone("UTC")), Logger.getLogger("test"),
        new AdapterErrorFactory(Logger.getLogger("test")));

    @BeforeEach
    void open() throws Exception {
        server= new StandIn();
        // The second order lacks qty and most other fields, so those columns read as null. The
        // third order's items array is empty and the fourth has none, so neither adds child rows.
        server.insert("orders",
            "{_id: 1, customer: 'ann', qty: 3, big: {$numberLong: '5000000000'}, price: 2.5, amount: {$numberDecimal: '12.34'},"
            + " paid: true, placed: {$date: '2024-01-02T03:04:05Z'}, blob: {$binary: {base64: 'AQI=', subType: '00'}},"
            + " ref: {$oid: '65a000000000000000000001'}, address: {city: 'Oslo'},"
            + " items: [{sku: 'p1', parts: [{pn: 'x'}]}, {sku: 'p2', parts: [{pn: 'y'}, {pn: 'z'}]}]}",
            "{_id: 2, customer: 'bob', items: [{sku: 'p3'}]}",
            "{_id: 3, customer: 'cy', items: []}",
            "{_id: 4, customer: 'di'}");
        db= StandIn.database(dir);
        // batchsize=2 makes the four orders arrive in two batches.
        AdapterConnection adapterConnection= StandIn.open(db, server.props("batchsize=2"));
        // A WireConnection made straight from the factory, closed after each test together with
        // the server.
        connection= ((MongoDBFactory) adapterConnection.getDatabase().getFactory()).connect(adapterConnection.getDatabase().getIdentity());
    }

    @AfterEach
    void close() {
        connection.close();
        server.close();
    }

    private SchemaTable table(String name) {
        return db.getTable(name);
    }

    private MongoDBColumn column(String table, String name) {
        return (MongoDBColumn) table(table).getMetaData().findColumn(name);
    }

    /**
     * Builds a top-level query over the named columns in the given order.
     */
    private ResultQuery query(String table, String... columns) {
        List<MongoDBColumn> selected= new ArrayList<MongoDBColumn>();
        for (String name : columns)
            selected.add(column(table, name));
        return new ResultQuery(table(table), false, selected.toArray(new MongoDBColumn[0]));
    }

    /**
     * Reads every row as one list of column values until read returns false.
     */
    private List<List<Object>> rows(ResultReader reader) throws CloudSqlException {
        List<List<Object>> rows= new ArrayList<List<Object>>();
        while (reader.read()) {
            List<Object> row= new ArrayList<Object>();
            for (int i= 0; i < reader.getColumnCount(); i++)
                row.add(reader.getColumnValue(i));
            rows.add(row);
        }
        return rows;
    }

    @Test
    void readsEveryColumnTypeOverBatches() throws Exception {
        // A limit of 0 reads every order.
        connection.find("orders", 0);
        MongoDBReader reader= new MongoDBReader(context, connection, query("orders", "_id", "customer", "qty", "big", "price",
            "amount", "paid", "placed", "blob", "ref", "address"));

        List<List<Object>> rows= rows(reader);

        assertEquals(4, rows.size());
        List<Object> first= rows.get(0);
        // NumberLong reads as a long, a double as a double and Decimal128 as a BigDecimal.
        assertEquals(List.of(1, "ann", 3, 5000000000L, 2.5, new BigDecimal("12.34"), true), first.subList(0, 7));
        assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), first.get(7));
        assertArrayEquals(new byte[] { 1, 2 }, (byte[]) first.get(8));
        // An ObjectId reads as its hex string.
        assertEquals("65a000000000000000000001", first.get(9));
        // An embedded document reads as its JSON text.
        assertEquals("{\"city\": \"Oslo\"}", first.get(10));
        // The second order has no qty, so column 2 of its row is null.
        assertNull(rows.get(1).get(2));
        // The statistics count all four rows across both batches.
        assertEquals(4, connection.getStatistics().rowCount);
    }

    @Test
    void closeBeforeTheEndClosesTheServerCursor() throws Exception {
        connection.find("orders", 0);
        MongoDBReader reader= new MongoDBReader(context, connection, query("orders", "customer"));
        assertTrue(reader.read());

        // Closing the reader before the end closes the cursor, so fetchMore then reports 0.
        reader.close();

        assertEquals(0, connection.fetchMore());
    }

    @Test
    void childTableRowsAreArrayElements() throws Exception {
        connection.find("orders", 0);
        // An object column beside the key column leaves the head naming the document key.
        MongoDBTable itemsTable= (MongoDBTable) table("orders_items").getMetaData();
        // Each row is one array element, and the _id of its order repeats for every element.
        MongoDBReader reader= new MongoDBReader(context, connection, new ResultQuery(table("orders_items"), false,
            column("orders_items", "_id"), column("orders_items", "items"), column("orders_items", "items.sku"),
            new MongoDBColumn(itemsTable, "address", null, "VARCHAR", MongoDBColumn.OBJECT, "address")));
        // Every child-table reader in these tests is positioned with seekTo before reading.
        reader.seekTo(0);

        List<List<Object>> rows= rows(reader);

        // The first order yields two elements and the second one; the third and fourth yield none.
        assertEquals(List.of(1, 1, 2), rows.stream().map(r -> r.get(0)).toList());
        assertEquals(List.of("p1", "p2", "p3"), rows.stream().map(r -> r.get(2)).toList());
        // The whole items column, read on the second order's row, shows the order's id with its
        // type and its element list.
        assertEquals("{id:{type:\"int\",value:\"2\"},elements:[{\"sku\": \"p3\"}]}", rows.get(2).get(1));

        connection.find("orders", 0);
        reader= new MongoDBReader(context, connection, query("orders_items_parts", "_id", "items.parts.pn"));
        reader.seekTo(0);
        // Parts flatten across items: x from the first item, then y and z from the second, all
        // under order 1.
        assertEquals(List.of(List.of(1, "x"), List.of(1, "y"), List.of(1, "z")), rows(reader));
    }

    @Test
    void nestedReaderYieldsTheCurrentDocumentsElements() throws Exception {
        ResultQuery orders= query("orders", "customer");
        // nested is true, so this reader follows the outer reader's current document.
        ResultQuery items= new ResultQuery(table("orders_items"), true, column("orders_items", "items.sku"), column("orders_items", "items"));
        orders.nestedQueries.add(items);
        connection.find("orders", 0);
        MongoDBReader reader= new MongoDBReader(context, connection, orders);
        reader.seekTo(0);

        assertTrue(reader.read());
        // The outer reader is on the first order, so the nested reader's rows are that order's two
        // items.
        ResultReader nested= reader.nestedReader(0);
        nested.seekTo(1);
        assertEquals(List.of("p1", "p2"), rows(nested).stream().map(r -> r.get(0)).toList());
        assertTrue(reader.read());
        // After the outer reader moves to the second order, the same nested reader yields its
        // single item.
        nested.seekTo(1);
        assertEquals(List.of(List.of("p3", "{id:{type:\"int\",value:\"2\"},elements:[{\"sku\": \"p3\"}]}")), rows(nested));
    }

    @Test
    void referenceReaderReadsTheParentOfEachElement() throws Exception {
        ResultQuery items= query("orders_items_parts", "items.parts.pn");
        // References are indexed in the order they are added, so reference 0 is the item and
        // reference 1 the order.
        items.references.add(new ReferenceQuery(table("orders_items"), column("orders_items", "items.sku")));
        items.references.add(new ReferenceQuery(table("orders"), column("orders", "customer")));
        connection.find("orders", 0);
        MongoDBReader reader= new MongoDBReader(context, connection, items);
        reader.seekTo(0);

        List<String> seen= new ArrayList<String>();
        while (reader.read())
            seen.add(reader.getColumnValue(0) + "/" + reader.getReference(0).getColumnValue(0) + "/" + reader.getReference(1).getColumnValue(0));

        // Each part is paired with the sku of its own item and the customer of its order: x under
        // p1, then y and z under p2.
        assertEquals(List.of("x/p1/ann", "y/p2/ann", "z/p2/ann"), seen);
        // Reference column names are qualified with their table name.
        assertEquals("orders.customer", ((ReferenceReader) reader.getReference(1)).columnNames[0]);
    }

    /**
     * Wraps the pipeline text in an object so it parses as one array of stages. It then runs the
     * aggregate and sets havingClause before the reader is made.
     */
    private MongoDBReader aggregate(String pipeline, boolean having, ResultQuery query) throws Exception {
        List<BsonDocument> stages= new ArrayList<BsonDocument>();
        BsonDocument.parse("{p: " + pipeline + "}").getArray("p").forEach(s -> stages.add(s.asDocument()));
        connection.aggregate("orders", stages);
        connection.havingClause= having;
        return new MongoDBReader(context, connection, query);
    }

    @Test
    void aggregationRowsAreReadUnderId() throws Exception {
        MongoDBTable orders= (MongoDBTable) table("orders").getMetaData();
        // The project stage nests customer and total under _id, and both columns are read from
        // there.
        ResultQuery query= new ResultQuery(table("orders"), false, column("orders", "customer"),
            new MongoDBColumn(orders, "sum_qty", "total", "INTEGER", 0, "sum_qty"));
        String project= "{$project: {_id: {customer: '$customer', total: '$qty'}}}";

        // Only the first order has qty 3, giving one row with its customer and 3.
        assertEquals(List.of(List.of("ann", 3)), rows(aggregate("[{$match: {qty: 3}}, " + project + "]", false, query)));
        // An empty result with havingClause set reads as no rows.
        assertFalse(aggregate("[{$match: {qty: 9}}]", true, query).read());
        // The same empty result without havingClause fails with 9548 on read.
        assertEquals(-9548, assertThrows(CloudSqlException.class, () -> aggregate("[{$match: {qty: 9}}]", false, query).read()).getVendorCode());

        query.usesAggregation= true;
        query.usesSorting= true;
        // A stage the server refuses yields the server's error reply, which also fails with 9548
        // when read.
        MongoDBReader refused= aggregate("[{$frobnicate: {}}]", false, query);
        assertEquals(-9548, assertThrows(CloudSqlException.class, refused::read).getVendorCode());
        // The failed read leaves the grouping level at 1 and the aggregation and sorting levels at
        // 0.
        assertEquals(List.of(0, 1, 0), List.of(context.getAggregationLevel(), context.getGroupingLevel(), context.getSortingLevel()));
    }

    @Test
    void getValueReadsPathsByType() throws Exception {
        // Inserted after setup, so these fields are absent from the sampled metadata and are read
        // by path and type only.
        server.insert("orders", "{_id: 9, p: 1.005, q: 1.006, code: 'ab', n: 7}");
        MongoDBReader reader= aggregate("[{$match: {_id: 9}}]", false, query("orders", "customer"));
        assertTrue(reader.read());

        // Both values are brought to scale 2: 1.005 gives 1.00 while 1.006 gives 1.01.
        assertEquals(new BigDecimal("1.00"), reader.getValue("p", new DataType(Types.DECIMAL, 10, 2)));
        assertEquals(new BigDecimal("1.01"), reader.getValue("q", new DataType(Types.DECIMAL, 10, 2)));
        // CHAR pads the value with spaces to length 5.
        assertEquals("ab   ", reader.getValue("code", new DataType(Types.CHAR, 5, 0)));
        assertEquals(7, reader.getValue("n", new DataType(Types.INTEGER, 0, 0)));
        // A path absent from the document gives null.
        assertNull(reader.getValue("missing", new DataType(Types.INTEGER, 0, 0)));
    }
}
