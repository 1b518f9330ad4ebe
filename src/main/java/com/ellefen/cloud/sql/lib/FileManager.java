/*
 * Thin wrappers over java.io that treat each name as a file path, relative to the working
 * directory unless it is absolute.
 */
package com.ellefen.cloud.sql.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The files of a session; names are plain file paths.
 */
public class FileManager {
    public boolean exists(String name) {
        return new File(name).exists();
    }

    public boolean delete(String name) {
        // Returns false instead of throwing when the file is absent or cannot be removed.
        return new File(name).delete();
    }

    public InputStream openInput(String name) throws FileNotFoundException {
        // Throws FileNotFoundException for a missing file; the caller must close the stream.
        return new FileInputStream(name);
    }

    public OutputStream openOutput(String name) throws FileNotFoundException {
        // Creates the file or truncates an existing one; the caller must close the stream.
        return new FileOutputStream(name);
    }
}
