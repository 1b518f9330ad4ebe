/*
 * Reads a User element's name and default schema attributes, and the names of its child elements
 * into useSchemas.
 */
package com.ellefen.cloud.adapter.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A user of a database config: {@code <User name defaultSchema><UseSchema name/>...</User>}.
 */
public class MetaUser extends MetaBase {
    private String defaultSchema;
    /**
     * Starts empty, so a user with no children has an empty list rather than null. read appends,
     * so reading into the same object twice adds the names twice.
     */
    private List<String> useSchemas= new ArrayList<String>();

    /**
     * Reads the User element the reader stands on, through its end tag.
     */
    public void read(XMLStreamReader reader) throws XMLStreamException {
        name= reader.getAttributeValue(null, "name");
        defaultSchema= reader.getAttributeValue(null, "defaultSchema");
        // Each child is read up to its end tag by getElementText, so the END_ELEMENT that ends
        // this loop is the User's own.
        for (int next= reader.next(); next != XMLStreamReader.END_ELEMENT; next= reader.next()) {
            if (next == XMLStreamReader.START_ELEMENT) {
                // Every child element counts, whatever its name. A child without a name attribute
                // adds null, and duplicate names are kept.
                useSchemas.add(reader.getAttributeValue(null, "name"));
                reader.getElementText();
            }
        }
    }

    public String getDefaultSchema() {
        return defaultSchema;
    }

    public void setDefaultSchema(String defaultSchema) {
        this.defaultSchema= defaultSchema;
    }

    public List<String> getUseSchemas() {
        return useSchemas;
    }

    public void setUseSchemas(List<String> useSchemas) {
        this.useSchemas= useSchemas;
    }
}
