/*
 * Infers a relational schema for a MongoDB database and saves it to, or restores it from, an XML
 * form. readFromDatabase opens a connection, samples up to sampleSize documents per collection
 * into a Fields tree, then turns each tree into tables through addTables. Tables go into the
 * inherited tables list with every parent before its children. writeNative serializes that list in
 * order, and readNative rebuilds it by resolving each parent by the name of a table it has already
 * read.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.AdapterDatabase;
import com.ellefen.cloud.adapter.AdapterErrorFactory;
import com.ellefen.cloud.adapter.ConnectOptions;
import com.ellefen.cloud.adapter.metadata.MetaBase;
import com.ellefen.cloud.adapter.metadata.MetaLoader;
import com.ellefen.cloud.adapter.metadata.MetaWriter;
import com.ellefen.cloud.adapter.metadata.TableDef;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonReader;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireConnection;
import com.ellefen.cloud.sql.CloudSqlException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;

/**
 * Loads the tables of a MongoDB database by sampling the documents of its collections. A collection
 * is a table, its top-level fields columns (_id the key); embedded documents and arrays of scalars
 * are text columns holding JSON. An array of documents is a child table: the document's _id, a
 * document column named after the array, and the element fields as in-array columns. Arrays of
 * documents inside those elements are child tables again.
 */
public class MongoDBLoader extends MetaLoader {
    /**
     * The maximum number of documents read from each collection. It is passed to find as its
     * limit.
     */
    private final int sampleSize;

    public MongoDBLoader(ConnectOptions configOptions) {
        this.sampleSize= Integer.parseInt(configOptions.getValue("samplesize"));
    }

    /**
     * The fields met in the sampled documents, or array elements, with their types.
     */
    private static final class Fields {
        /**
         * Keeps insertion order, so a table's columns follow the order in which fields were first
         * seen across the sample.
         */
        final Map<String,String> types= new LinkedHashMap<String,String>();
        final Map<String,Fields> arrays= new LinkedHashMap<String,Fields>();

        void sample(BsonDocument document) {
            for (Map.Entry<String,BsonValue> entry : document.entrySet()) {
                BsonValue value= entry.getValue();
                // allMatch is true for an empty array, so an empty array also becomes a child
                // table, possibly one with no element fields. A field that holds documents in one
                // sample and scalars in another appears in both maps.
                if (value.isArray() && value.asArray().stream().allMatch(BsonValue::isDocument)) {
                    Fields element= arrays.computeIfAbsent(entry.getKey(), k -> new Fields());
                    value.asArray().forEach(e -> element.sample(e.asDocument()));
                } else if (!value.isNull()) {
                    // Conflicting types widen to VARCHAR. For example, INT32 in one document and
                    // DOUBLE in another give "INTEGER" against "DOUBLE", and the column becomes
                    // VARCHAR. Null values are skipped, so a field that is always null gets no
                    // column.
                    types.merge(entry.getKey(), typeOf(value), (a, b) -> a.equals(b) ? a : "VARCHAR");
                }
            }
        }

        /**
         * Every type not listed, such as string, ObjectId, regex, embedded document or array of
         * scalars, maps to VARCHAR.
         */
        static String typeOf(BsonValue value) {
            switch (value.getBsonType()) {
            case INT32: return "INTEGER";
            case INT64: return "BIGINT";
            case DOUBLE: return "DOUBLE";
            case DECIMAL128: return "DECIMAL";
            case BOOLEAN: return "BOOLEAN";
            case DATE_TIME: return "TIMESTAMP";
            case BINARY: return "VARBINARY";
            default: return "VARCHAR";
            }
        }
    }

    public void readFromDatabase(AdapterDatabase database) throws CloudSqlException {
        // Each call opens its own connection, and the finally block closes it even when sampling
        // throws.
        WireConnection connection= ((MongoDBFactory) database.getFactory()).connect(database.getIdentity());
        try {
            // Clearing first makes a repeated load replace the previous tables instead of
            // appending to them.
            tables.clear();
            BsonReader reader= new BsonReader();
            List<String> names= connection.collectionNames();
            // A null comparator sorts by natural String order, so collections are always processed
            // alphabetically.
            names.sort(null);
            for (String name : names) {
                Fields fields= new Fields();
                connection.find(name, sampleSize);
                // fetchMore returns how many documents the latest batch holds. Each is read into
                // reader in turn, and the loop ends on a batch of zero.
                for (int n= connection.fetchMore(); n > 0; n= connection.fetchMore()) {
                    for (int i= 0; i < n; i++) {
                        connection.readDocument(reader);
                        fields.sample(new RawBsonDocument(reader.getBuffer()));
                    }
                }
                // Top-level call: no parent table and no array path.
                addTables(name, fields, null, null);
            }
        } finally {
            connection.close();
        }
    }

    /**
     * Adds the table of these fields and a child table for each of their arrays of documents. path
     * is a child table's array, as "items" or "items.parts".
     */
    private void addTables(String name, Fields fields, MongoDBTable parentTable, String path) {
        MongoDBTable table= new MongoDBTable(name, parentTable);
        // The table is added before the recursion at the end, so a parent always precedes its
        // children in tables. readNative relies on that order to resolve parent names.
        tables.add(table);
        if (parentTable != null) {
            // Walks up to the collection table so that the child's _id column takes the
            // collection's _id type, or VARCHAR when the sample had no _id.
            MongoDBTable root= parentTable;
            while (root.parentTable != null)
                root= root.parentTable;
            MongoDBColumn id= (MongoDBColumn) root.findColumn("_id");
            table.addColumn(new MongoDBColumn(table, "_id", null, id == null ? "VARCHAR" : id.getType(), MongoDBColumn.KEY, "_id"));
            // The column is named by the full path, and its field is the last segment. For
            // "items.parts", the field is "parts" and parentReference is "items"; for "items", the
            // field is "items" and parentReference is null.
            MongoDBColumn arrayRoot= new MongoDBColumn(table, path, null, "VARCHAR", MongoDBColumn.DOCUMENT | MongoDBColumn.ARRAY_ROOT, path.substring(path.lastIndexOf('.') + 1));
            arrayRoot.parentReference= path.indexOf('.') < 0 ? null : path.substring(0, path.lastIndexOf('.'));
            table.addColumn(arrayRoot);
        }
        String idPath= null;
        for (Map.Entry<String,String> field : fields.types.entrySet()) {
            String key= field.getKey();
            if (parentTable == null) {
                // Collection columns use the field name as both name and field, and only _id gets
                // the KEY flag.
                table.addColumn(new MongoDBColumn(table, key, null, field.getValue(), key.equals("_id") ? MongoDBColumn.KEY : 0, key));
            } else {
                // Child columns are named by path plus key, such as "items.sku", and flagged
                // IN_ARRAY with parentReference set to the array path.
                MongoDBColumn column= new MongoDBColumn(table, path + "." + key, null, field.getValue(), MongoDBColumn.IN_ARRAY, key);
                column.parentReference= path;
                table.addColumn(column);
                // idPath becomes the name of the table's first in-array column. It stays null for
                // collection tables.
                if (idPath == null)
                    idPath= column.getName();
            }
        }
        for (int i= 0; i < table.getColumnCount(); i++)
            ((MongoDBColumn) table.getColumn(i)).idPath= idPath;
        for (Map.Entry<String,Fields> array : fields.arrays.entrySet())
            addTables(name + "_" + array.getKey(), array.getValue(), table, path == null ? array.getKey() : path + "." + array.getKey());
    }

    public void writeNative(OutputStream out) throws CloudSqlException {
        MetaWriter writer= new MetaWriter(null);
        try {
            writer.startDocument(out);
            writer.startElement("Native");
            writer.writeIntAttribute("version", 1);
            for (TableDef tableDef : tables) {
                MongoDBTable table= (MongoDBTable) tableDef;
                writer.startElement("Table");
                writer.writeAttribute("name", table.getName());
                // Only child tables get a parent attribute, which readNative uses to link them
                // back.
                if (table.parentTable != null)
                    writer.writeAttribute("parent", table.parentTable.getName());
                for (int i= 0; i < table.getColumnCount(); i++) {
                    MongoDBColumn column= (MongoDBColumn) table.getColumn(i);
                    writer.writeEmptyElement("Column");
                    writer.writeAttribute("name", column.getName());
                    writer.writeAttribute("type", column.getType());
                    writer.writeIntAttribute("flags", column.getFlags());
                    writer.writeAttribute("field", column.getField());
                    if (column.parentReference != null)
                        writer.writeAttribute("parent", column.parentReference);
                    if (column.idPath != null)
                        writer.writeAttribute("idPath", column.idPath);
                }
                writer.endElement();
            }
            writer.endElement();
            writer.endDocument();
        } catch (XMLStreamException e) {
            throw AdapterErrorFactory.xmlError(e);
        }
    }

    /**
     * Reads back what writeNative wrote; false when the file holds no Native element.
     */
    public boolean readNative(String file, InputStream in, String databaseName) throws CloudSqlException {
        try {
            XMLStreamReader reader= AdapterDatabase.createInputFactory().createXMLStreamReader(in, "UTF-8");
            // A first element other than Native returns false before tables is touched.
            if (reader.nextTag() != XMLStreamReader.START_ELEMENT || !reader.getLocalName().equals("Native"))
                return false;
            // A missing version attribute reads as 0 and is rejected like any other version except
            // 1.
            int version= MetaBase.readIntAttribute(reader, null, "version", 0);
            if (version != 1)
                throw AdapterErrorFactory.unsupportedVersion(file, version, 1);
            tables.clear();
            Map<String,MongoDBTable> byName= new HashMap<String,MongoDBTable>();
            MongoDBTable table= null;
            while (reader.hasNext()) {
                // End tags, text and other events are skipped; only start elements matter.
                if (reader.next() != XMLStreamReader.START_ELEMENT)
                    continue;
                if (reader.getLocalName().equals("Table")) {
                    // A table without a parent attribute looks up the null key, which HashMap
                    // answers with null, so it becomes a collection table. A parent named before
                    // its child is always found.
                    table= new MongoDBTable(reader.getAttributeValue(null, "name"), byName.get(reader.getAttributeValue(null, "parent")));
                    byName.put(table.getName(), table);
                    tables.add(table);
                } else {
                    // Any start element other than Table is taken as a column of the most recently
                    // read table.
                    MongoDBColumn column= new MongoDBColumn(table, reader.getAttributeValue(null, "name"), null,
                        reader.getAttributeValue(null, "type"), MetaBase.readIntAttribute(reader, null, "flags", 0), reader.getAttributeValue(null, "field"));
                    column.parentReference= reader.getAttributeValue(null, "parent");
                    column.idPath= reader.getAttributeValue(null, "idPath");
                    table.addColumn(column);
                }
            }
            return true;
        } catch (XMLStreamException e) {
            throw AdapterErrorFactory.xmlError(e);
        }
    }
}
