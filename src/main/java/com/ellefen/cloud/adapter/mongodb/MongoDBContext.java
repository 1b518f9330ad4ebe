/*
 * Holds the per-statement settings that value readers share. Three references are fixed at
 * construction, and three integer levels can change while the statement runs. The levels are plain
 * fields with no synchronization, so after a setter runs, every later getter on the same instance
 * returns the new value.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.AdapterErrorFactory;
import com.ellefen.util.TimeZoneInfo;

import java.util.logging.Logger;

/**
 * What the readers of one statement share: the time zone, the logger, the error factory, and the
 * levels of aggregation, grouping and sorting that the statement pushes to the server. A reader
 * lowers a level before error 9548 makes the statement run again.
 */
public class MongoDBContext {
    private final TimeZoneInfo timeZoneInfo;
    private final Logger logger;
    private final AdapterErrorFactory errorFactory;
    /**
     * All three levels start at 1. The setters store any int without checking its range, so a
     * caller that lowers a level decides which values it uses.
     */
    private int aggregationLevel= 1;
    private int groupingLevel= 1;
    private int sortingLevel= 1;

    /**
     * logger may be null: the readers then log nothing.
     */
    public MongoDBContext(TimeZoneInfo timeZoneInfo, Logger logger, AdapterErrorFactory errorFactory) {
        this.timeZoneInfo= timeZoneInfo;
        this.logger= logger;
        this.errorFactory= errorFactory;
    }

    public TimeZoneInfo getTimeZoneInfo() {
        return timeZoneInfo;
    }

    public Logger getLogger() {
        return logger;
    }

    public AdapterErrorFactory getErrorFactory() {
        return errorFactory;
    }

    public int getAggregationLevel() {
        return aggregationLevel;
    }

    public void setAggregationLevel(int aggregationLevel) {
        this.aggregationLevel= aggregationLevel;
    }

    public int getGroupingLevel() {
        return groupingLevel;
    }

    public void setGroupingLevel(int groupingLevel) {
        this.groupingLevel= groupingLevel;
    }

    public int getSortingLevel() {
        return sortingLevel;
    }

    public void setSortingLevel(int sortingLevel) {
        this.sortingLevel= sortingLevel;
    }
}
