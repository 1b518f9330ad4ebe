/*
 * Holds one table name of a schema view and writes it as a single empty XML element with a name
 * attribute.
 */
package com.ellefen.cloud.adapter.schematool;

import com.ellefen.cloud.adapter.metadata.MetaWriter;

import javax.xml.stream.XMLStreamException;

/**
 * One table of a Map's SchemaView, written as {@code <Table name="..."/>}.
 */
public class SchemaViewEntry {
    private final String tableName;

    public SchemaViewEntry(String tableName) {
        this.tableName= tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void writeTo(MetaWriter writer) throws XMLStreamException {
        writer.writeEmptyElement("Table");
        // Must come right after the element start on the same writer, since a stream writer adds
        // attributes only to the element it just opened.
        writer.writeAttribute("name", tableName);
    }
}
