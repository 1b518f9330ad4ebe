// The example plays the SQL layer that calls this library: it opens a database through the
// "MongoDB" adapter, prints the tables of its model, and reads the rows of one table.
//
// Usage: ShopExample <host> <port> <database> <user> <schema> <database files path> <table>

import com.ellefen.cloud.adapter.AdapterConnection;
import com.ellefen.cloud.adapter.metadata.MetaDatabase;
import com.ellefen.cloud.adapter.metadata.ObjectMetaData;
import com.ellefen.cloud.adapter.metadata.SchemaTable;
import com.ellefen.cloud.adapter.mongodb.MongoDBColumn;
import com.ellefen.cloud.adapter.mongodb.MongoDBContext;
import com.ellefen.cloud.adapter.mongodb.MongoDBFactory;
import com.ellefen.cloud.adapter.mongodb.MongoDBReader;
import com.ellefen.cloud.adapter.mongodb.MongoDBTable;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireConnection;
import com.ellefen.cloud.adapter.query.ResultQuery;
import com.ellefen.cloud.sql.CloudSession;
import com.ellefen.cloud.sql.persist.ConnectionProperties;
import com.ellefen.util.TimeZoneInfo;

import java.util.StringJoiner;
import java.util.TimeZone;

public class ShopExample {
    public static void main(String[] args) throws Exception {
        // Each property is a plain name/value pair; the connection string is built in the
        // key=value;key=value form that ConnectOptions parses, so arguments h, 27017 and shop give
        // host=h;port=27017;database=shop.
        ConnectionProperties props= new ConnectionProperties();
        props.put("cloudadapter", "MongoDB");
        props.put("cloudconnectionstring", "host=" + args[0] + ";port=" + args[1] + ";database=" + args[2]);
        props.put("clouduser", args[3]);
        props.put("cloudschema", args[4]);
        // The MetaDatabase takes the same adapter name as the properties, together with the path
        // of the database files from the sixth argument.
        MetaDatabase db= new MetaDatabase("MongoDB", args[5]);
        AdapterConnection connection= db.open(props, new CloudSession());

        // Each table prints as its name with its columns in brackets, e.g. orders (id INTEGER,
        // total DECIMAL), because the StringJoiner adds the prefix and suffix around the joined
        // entries.
        for (SchemaTable table : connection.getTables()) {
            ObjectMetaData meta= table.getMetaData();
            StringJoiner columns= new StringJoiner(", ", meta.getName() + " (", ")");
            for (int i= 0; i < meta.getColumnCount(); i++) {
                // The cast requires every column of this adapter's tables to be a MongoDBColumn;
                // any other FieldDef would throw ClassCastException.
                MongoDBColumn column= (MongoDBColumn) meta.getColumn(i);
                columns.add(column.getName() + " " + column.getType());
            }
            System.out.println(columns);
        }

        // A child table is read from the documents of the collection that holds its array.
        SchemaTable table= db.getTable(args[6]);
        MongoDBTable collection= (MongoDBTable) table.getMetaData();
        // Following parentTable up to a table without one yields the top table, so a child table
        // items under orders is read from orders.
        while (collection.parentTable != null)
            collection= collection.parentTable;
        MongoDBColumn[] columns= new MongoDBColumn[table.getMetaData().getColumnCount()];
        for (int i= 0; i < columns.length; i++)
            columns[i]= (MongoDBColumn) table.getMetaData().getColumn(i);

        // The wire connection is opened through the adapter's factory with the database's
        // identity; the cast holds only while the connection's database was made by a
        // MongoDBFactory.
        WireConnection wire= ((MongoDBFactory) connection.getDatabase().getFactory()).connect(connection.getDatabase().getIdentity());
        wire.find(collection.getName(), 0);
        MongoDBContext context= new MongoDBContext(new TimeZoneInfo(TimeZone.getTimeZone("UTC")), null, db.errorFactory);
        // The reader reads the columns in the order of the columns array, so getColumnValue(i)
        // below returns the value of columns[i].
        MongoDBReader reader= new MongoDBReader(context, wire, new ResultQuery(table, false, columns));
        reader.seekTo(0);
        System.out.println();
        System.out.println("Rows of " + args[6] + ":");
        while (reader.read()) {
            // A row prints as name=value pairs joined by " | ", e.g. id=1 | total=9.5.
            StringJoiner row= new StringJoiner(" | ");
            for (int i= 0; i < columns.length; i++)
                row.add(columns[i].getName() + "=" + reader.getColumnValue(i));
            System.out.println(row);
        }
        // The reader is closed before the wire connection it reads from.
        reader.close();
        wire.close();
    }
}
