/*
 * Gives config elements a name that subclasses set while parsing, through the package-private
 * field. It also has static StAX helpers for checking the current element and reading integer
 * attributes.
 */
package com.ellefen.cloud.adapter.metadata;

import com.ellefen.cloud.adapter.AdapterErrorFactory;
import com.ellefen.cloud.sql.CloudSqlException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A named element of a config file, with the helpers that read such files.
 */
public class MetaBase {
    String name;

    public String getName() {
        return name;
    }

    /**
     * Fails unless the reader stands on an element of that local name.
     */
    public static void requireElement(XMLStreamReader reader, String localName) throws CloudSqlException {
        // Only the local name is compared, so the namespace is ignored. On a mismatch, the
        // XMLStreamException carries the reader's location and is turned into a CloudSqlException
        // by xmlError.
        if (!localName.equals(reader.getLocalName())) {
            throw AdapterErrorFactory.xmlError(new XMLStreamException(
                "Expected element " + localName + ", found " + reader.getLocalName(), reader.getLocation()));
        }
    }

    public static int readIntAttribute(XMLStreamReader reader, String namespace, String name, int defaultValue) {
        String value= reader.getAttributeValue(namespace, name);
        // An absent attribute gives defaultValue, so version="2" reads as 2 and a missing version
        // reads as the default. Text that isn't an integer makes Integer.parseInt throw
        // NumberFormatException rather than a CloudSqlException.
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
