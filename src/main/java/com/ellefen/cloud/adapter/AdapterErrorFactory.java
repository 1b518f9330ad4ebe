/*
 * Builds the adapter's CloudSqlException values through ErrorFactory. The static methods only
 * build the exception. The instance methods also pass it through logged, which writes it to the
 * logger given at construction. Every method returns the exception and leaves throwing it to the
 * caller.
 */
package com.ellefen.cloud.adapter;

import com.ellefen.cloud.sql.CloudSqlException;
import com.ellefen.cloud.sql.error.ErrorFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

/**
 * Makes the errors of an adapter; the instance methods also log them to the adapter's logger.
 */
public class AdapterErrorFactory {
    private final Logger logger;

    public AdapterErrorFactory(Logger logger) {
        this.logger= logger;
    }

    /**
     * A config or .native file that is not well-formed XML.
     */
    public static CloudSqlException xmlError(XMLStreamException e) {
        return ErrorFactory.wrap(e, 452, null);
    }

    /**
     * A file of a version this code does not read; -9547 keeps a .native file from being deleted.
     */
    public static CloudSqlException unsupportedVersion(String file, int found, int supported) {
        // The message names the file and both versions, e.g. a file at version 3 with 2 supported
        // reads "x.native has version 3, supported is 2".
        return ErrorFactory.create(9547, file + " has version " + found + ", supported is " + supported);
    }

    public static CloudSqlException createException(int number) {
        return ErrorFactory.create(number);
    }

    public CloudSqlException invalidProperty(String name) {
        return logged(ErrorFactory.create(9505, name));
    }

    public CloudSqlException internalError(String message) {
        return logged(ErrorFactory.create(9506, message));
    }

    /**
     * Logs at FINE, so the message and stack trace appear only when the logger is enabled for FINE
     * or finer. Returning the same exception lets callers write throw
     * errorFactory.internalError(message).
     */
    private CloudSqlException logged(CloudSqlException e) {
        logger.log(Level.FINE, e.getMessage(), e);
        return e;
    }
}
