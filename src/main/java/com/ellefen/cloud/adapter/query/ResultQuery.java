/*
 * Extends a query block with flags for what is pushed to the server, a nested flag, and child
 * result queries. A reader opens the child queries for each row, by the index in which they were
 * added.
 */
package com.ellefen.cloud.adapter.query;

import com.ellefen.cloud.adapter.metadata.FieldDef;
import com.ellefen.cloud.adapter.metadata.SchemaTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A query whose rows a result reader reads, with the nested queries read for each of its rows.
 */
public class ResultQuery extends QueryBlock {
    /**
     * What the query pushes to the server.
     */
    public boolean usesAggregation;
    /**
     * Like usesAggregation, set by callers after construction; all three flags start false.
     */
    public boolean usesGrouping;
    public boolean usesSorting;
    public final List<ResultQuery> nestedQueries= new ArrayList<ResultQuery>();
    /**
     * Fixed at construction; marks a query that is read inside another query's current row.
     */
    private final boolean nested;

    public ResultQuery(SchemaTable source, boolean nested, FieldDef... columns) {
        super(source, columns);
        this.nested= nested;
    }

    public boolean isNested() {
        return nested;
    }

    public int getNestedQueryCount() {
        return nestedQueries.size();
    }

    public ResultQuery getNestedQuery(int i) {
        return nestedQueries.get(i);
    }
}
