/*
 * A query block whose source is the referenced table. getReference returns getSource under another
 * name, so a reference is identified by its table.
 */
package com.ellefen.cloud.adapter.query;

import com.ellefen.cloud.adapter.metadata.FieldDef;
import com.ellefen.cloud.adapter.metadata.SchemaTable;

/**
 * Reads columns of a referenced table, such as a child table's parent, for each row of its owner.
 */
public class ReferenceQuery extends QueryBlock {
    /**
     * The columns read from the referenced table become its select items in order.
     */
    public ReferenceQuery(SchemaTable referencedTable, FieldDef... columns) {
        super(referencedTable, columns);
    }

    /**
     * The referenced table; its metadata names the reference.
     */
    public SchemaTable getReference() {
        return getSource();
    }
}
