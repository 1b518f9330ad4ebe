/*
 * Holds one source table, its selected columns and the reference queries that readers walk by
 * index. Select items keep the order in which the columns were passed to the constructor.
 * references is a public list that callers fill after construction.
 */
package com.ellefen.cloud.adapter.query;

import com.ellefen.cloud.adapter.metadata.FieldDef;
import com.ellefen.cloud.adapter.metadata.SchemaTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The part of a query plan that reads columns of one source table, with its references.
 */
public class QueryBlock {
    /**
     * Wraps one selected column of the block.
     */
    public static class SelectItem {
        private final FieldDef column;

        public SelectItem(FieldDef column) {
            this.column= column;
        }

        public FieldDef getColumn() {
            return column;
        }
    }

    private final SchemaTable source;
    private final List<SelectItem> selectItems= new ArrayList<SelectItem>();
    public final List<ReferenceQuery> references= new ArrayList<ReferenceQuery>();

    /**
     * Each column becomes one select item at the same index; with no columns the block selects
     * nothing.
     */
    public QueryBlock(SchemaTable source, FieldDef... columns) {
        this.source= source;
        for (FieldDef column : columns)
            selectItems.add(new SelectItem(column));
    }

    public SchemaTable getSource() {
        return source;
    }

    public int getColumnCount() {
        return selectItems.size();
    }

    public SelectItem getSelectItem(int i) {
        return selectItems.get(i);
    }

    public int getReferenceCount() {
        return references.size();
    }

    public ReferenceQuery getReferenceQuery(int i) {
        return references.get(i);
    }
}
