/*
 * A checked exception that carries an integer vendor code beside its message and cause.
 */
package com.ellefen.cloud.sql;

/**
 * The checked exception of the SQL layer. An error made for number N carries vendor code -N.
 */
public class CloudSqlException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Negative for errors made by ErrorFactory: error 9507 gives -9507.
     */
    private final int vendorCode;

    public CloudSqlException(String message, int vendorCode, Throwable cause) {
        super(message, cause);
        this.vendorCode= vendorCode;
    }

    public int getVendorCode() {
        return vendorCode;
    }
}
