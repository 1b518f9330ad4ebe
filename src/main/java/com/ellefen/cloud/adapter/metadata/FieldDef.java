/*
 * Holds a column name that never changes after construction; KeyDef and MongoDBColumn build on it.
 */
package com.ellefen.cloud.adapter.metadata;

/**
 * The definition of a column.
 */
public class FieldDef {
    private final String name;

    public FieldDef(String name) {
        this.name= name;
    }

    public String getName() {
        return name;
    }
}
