/*
 * Names a referenced table and gives its column metadata.
 */
package com.ellefen.cloud.adapter.metadata;

/**
 * A reference to a table, named for the columns read through it.
 */
public interface ReferenceMetaData {
    String getName();

    ObjectMetaData getReferencedObject();
}
