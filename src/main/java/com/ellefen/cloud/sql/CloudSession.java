/*
 * A session that owns one file manager for its whole life.
 */
package com.ellefen.cloud.sql;

import com.ellefen.cloud.sql.lib.FileManager;

/**
 * A session of the SQL layer: what a database open reads and writes its files through.
 */
public class CloudSession {
    /**
     * Created with the session and never replaced, so every caller shares it.
     */
    private final FileManager fileManager= new FileManager();

    public FileManager getFileManager() {
        return fileManager;
    }
}
