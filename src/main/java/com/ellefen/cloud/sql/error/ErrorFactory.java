/*
 * Builds every error of the SQL layer through wrap, which formats the message and negates the
 * number into the vendor code.
 */
package com.ellefen.cloud.sql.error;

import com.ellefen.cloud.sql.CloudSqlException;

/**
 * Makes the errors of the SQL layer: error N carries vendor code -N and its message names N.
 */
public class ErrorFactory {
    public static CloudSqlException create(int number) {
        return wrap(null, number, null);
    }

    public static CloudSqlException create(int number, String argument) {
        return wrap(null, number, argument);
    }

    public static CloudSqlException wrap(Exception cause, int number, String argument) {
        // Example: number 9090 with argument "x" and no cause gives the message "[9090] x".
        StringBuilder message= new StringBuilder("[").append(number).append(']');
        if (argument != null)
            message.append(' ').append(argument);
        if (cause != null)
            message.append(": ").append(cause);
        return new CloudSqlException(message.toString(), -number, cause);
    }
}
