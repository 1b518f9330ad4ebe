/*
 * Marks a column as a key by its type alone, adding nothing to FieldDef.
 */
package com.ellefen.cloud.adapter.metadata;

/**
 * The definition of a key column.
 */
public class KeyDef extends FieldDef {
    public KeyDef(String name) {
        super(name);
    }
}
