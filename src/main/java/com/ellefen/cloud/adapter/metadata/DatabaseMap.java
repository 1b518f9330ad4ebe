/*
 * Reads one mapping element from a StAX stream: its name and type attributes, the raw text of
 * ConfigOptions and SessionOptions, and a SchemaView as a list of table names. Any of these is
 * left null when its attribute or element is absent. The reader ends on the mapping's own end tag.
 */
package com.ellefen.cloud.adapter.metadata;

import com.ellefen.cloud.adapter.AdapterFactory;
import com.ellefen.cloud.adapter.schematool.SchemaViewEntry;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The mapping of a database onto its adapter: {@code <Map name type>} (version 1:
 * {@code <Schema>}) with ConfigOptions, SessionOptions and SchemaView children.
 */
public class DatabaseMap extends MetaBase {
    private String adapterName;
    private String sessionOptions;
    private String configOptions;
    private List<SchemaViewEntry> schemaView;

    /**
     * Reads the element the reader stands on, through its end tag.
     */
    public void parse(String databaseName, XMLStreamReader reader, AdapterFactory factory) throws XMLStreamException {
        name= reader.getAttributeValue(null, "name");
        adapterName= reader.getAttributeValue(null, "type");
        // The loop stops at the first END_ELEMENT it meets. That tag is the mapping's own, because
        // each known child is read up to and including its end tag, either by getElementText or by
        // the inner loop.
        for (int next= reader.next(); next != XMLStreamReader.END_ELEMENT; next= reader.next()) {
            if (next != XMLStreamReader.START_ELEMENT)
                continue;
            String element= reader.getLocalName();
            if (element.equals("SchemaView")) {
                // A later SchemaView element replaces the entries of an earlier one.
                schemaView= new ArrayList<SchemaViewEntry>();
                // Every child of SchemaView becomes an entry through its name attribute, whatever
                // its element name. getElementText then moves past the child's end tag, so the
                // END_ELEMENT that ends this loop is the SchemaView's own. A child with element
                // content makes getElementText throw XMLStreamException.
                for (next= reader.next(); next != XMLStreamReader.END_ELEMENT; next= reader.next()) {
                    if (next == XMLStreamReader.START_ELEMENT) {
                        schemaView.add(new SchemaViewEntry(reader.getAttributeValue(null, "name")));
                        reader.getElementText();
                    }
                }
            } else if (element.equals("SessionOptions")) {
                // The element's text is kept as written, e.g. key=value;key=value, without being
                // parsed here.
                sessionOptions= reader.getElementText();
            } else if (element.equals("ConfigOptions")) {
                configOptions= reader.getElementText();
            }
        }
    }

    /**
     * The type attribute.
     */
    public String getAdapterName() {
        return adapterName;
    }

    public String getSessionOptions() {
        return sessionOptions;
    }

    public String getConfigOptions() {
        return configOptions;
    }

    /**
     * Null when the mapping has no SchemaView.
     */
    public List<SchemaViewEntry> getSchemaView() {
        return schemaView;
    }
}
