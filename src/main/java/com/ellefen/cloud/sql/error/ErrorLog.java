/*
 * One shared logger for the SQL layer, named after its package.
 */
package com.ellefen.cloud.sql.error;

import java.util.logging.Logger;

/**
 * The logger of the SQL layer.
 */
public class ErrorLog {
    public static final Logger logger= Logger.getLogger("com.ellefen.cloud.sql");
}
