/*
 * Streams a database config document through the MetaWriter helpers: a version-2 Database root
 * holding one User element and one Map element, in the format that MetaDatabase.attach reads back.
 * writeConfig is the only entry point and opens and closes the document, so the private helpers
 * must run between those calls for their elements to nest inside Database.
 */
package com.ellefen.cloud.adapter.metadata;

import com.ellefen.cloud.adapter.AdapterErrorFactory;
import com.ellefen.cloud.adapter.schematool.SchemaViewEntry;
import com.ellefen.cloud.sql.CloudSqlException;
import javax.xml.stream.XMLStreamException;

import java.io.OutputStream;
import java.util.List;

/**
 * Writes the XML config file of a {@code MetaDatabase}.
 */
public class MetaConfigWriter extends MetaWriter {
    /**
     * Revision string of this class.
     */
    static String revision= "$Revision: #1 $";

    public MetaConfigWriter(AdapterErrorFactory errorFactory) {
        super(errorFactory);
    }

    /**
     * Any XMLStreamException is rethrown as a CloudSqlException from AdapterErrorFactory, so
     * callers handle one exception type; views may be null.
     */
    public void writeConfig(String realAdapterName, String user, String createSchema, String realConnectIdentity, String realConfigOptions, List<SchemaViewEntry> views, OutputStream os)
        throws CloudSqlException {

        try {
            startDocument(os);
            startElement("Database");
            writeNamespace(null, "http://vendor.example/cloud/config");
            writeIntAttribute("version", 2);
            writeUser(user, createSchema);
            writeMap(createSchema, realAdapterName, realConnectIdentity, realConfigOptions, views);
            endElement();
            endDocument();
        } catch (XMLStreamException ese) {
            throw AdapterErrorFactory.xmlError(ese);
        }
    }


    private final void writeUser(String user, String createSchema) throws XMLStreamException {

        startElement("User");
        writeAttribute("name", user);
        writeAttribute("defaultSchema", createSchema);
        // Each UseSchema is an empty element whose name attribute follows it, giving the user
        // access to createSchema and to PUBLIC.
        writeEmptyElement("UseSchema");
        writeAttribute("name", createSchema);
        writeEmptyElement("UseSchema");
        writeAttribute("name", "PUBLIC");
        endElement();
    }

    private final void writeMap(String schemaName, String realAdapterName, String connectString, String configOptions, List<SchemaViewEntry> views) throws XMLStreamException {

        startElement("Map");
        writeAttribute("name", schemaName);
        writeAttribute("type", realAdapterName);

        // A null or empty option string produces no element, and the session options below are
        // handled the same way.
        if (configOptions != null && configOptions.length() > 0) {
            startElement("ConfigOptions");
            writeCharacters(configOptions);
            endTextElement();
        }

        if (connectString != null && connectString.length() > 0) {
            startElement("SessionOptions");
            writeCharacters(connectString);
            endTextElement();
        }

        // A SchemaView element is written only for a non-empty list, and each entry writes its own
        // content into this writer.
        if (views != null && views.size() > 0) {
            startElement("SchemaView");
            writeIntAttribute("version", 2);

            for (SchemaViewEntry v : views) {
                v.writeTo(this);
            }

            endElement();
        }
        endElement();
    }
}
