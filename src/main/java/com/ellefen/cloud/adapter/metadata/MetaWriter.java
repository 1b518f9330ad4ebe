/*
 * Wraps an XMLStreamWriter that startDocument creates; every other method uses that writer and
 * would throw NullPointerException before startDocument. Calls follow document order:
 * startDocument, then nested start and end calls with attributes and text, then endDocument. Each
 * startElement needs one matching endElement or endTextElement.
 */
package com.ellefen.cloud.adapter.metadata;

import com.ellefen.cloud.adapter.AdapterErrorFactory;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a metadata XML file through StAX. Attributes apply to the element just started.
 */
public class MetaWriter {
    protected final AdapterErrorFactory errorFactory;
    private XMLStreamWriter writer;

    public MetaWriter(AdapterErrorFactory errorFactory) {
        this.errorFactory= errorFactory;
    }

    public void startDocument(OutputStream os) throws XMLStreamException {
        // The writer encodes in UTF-8 so the bytes agree with the declaration written next.
        writer= XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8");
        writer.writeStartDocument("UTF-8", "1.0");
    }

    public void startElement(String localName) throws XMLStreamException {
        writer.writeStartElement(localName);
    }

    /**
     * A null prefix declares the default namespace.
     */
    public void writeNamespace(String prefix, String uri) throws XMLStreamException {
        if (prefix == null)
            writer.writeDefaultNamespace(uri);
        else
            writer.writeNamespace(prefix, uri);
    }

    /**
     * StAX accepts an attribute only right after a start tag, before any text or child element is
     * written.
     */
    public void writeAttribute(String localName, String value) throws XMLStreamException {
        writer.writeAttribute(localName, value);
    }

    public void writeIntAttribute(String localName, int value) throws XMLStreamException {
        // The value is written as decimal text, e.g. 2 becomes "2".
        writer.writeAttribute(localName, Integer.toString(value));
    }

    public void writeEmptyElement(String localName) throws XMLStreamException {
        // An empty element can still take attributes, as long as they are written directly after
        // it.
        writer.writeEmptyElement(localName);
    }

    public void writeCharacters(String text) throws XMLStreamException {
        writer.writeCharacters(text);
    }

    /**
     * Writes the end tag of the innermost open element, just as endElement does.
     */
    public void endTextElement() throws XMLStreamException {
        writer.writeEndElement();
    }

    public void endElement() throws XMLStreamException {
        writer.writeEndElement();
    }

    /**
     * Flushes the document; the stream stays open.
     */
    public void endDocument() throws XMLStreamException {
        // writeEndDocument also closes any elements still open.
        writer.writeEndDocument();
        writer.flush();
        // Under StAX, closing the writer leaves the OutputStream open, so the caller still has to
        // close it.
        writer.close();
    }
}
