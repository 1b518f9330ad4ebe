/*
 * Holds the data source of an open connection. The factory and identity are fixed when it is
 * built, while the model, config options and table definitions are set afterwards. getSchemaViews
 * derives one SchemaViewEntry from each table definition in list order, so before setTables it
 * returns an empty list.
 */
package com.ellefen.cloud.adapter;

import com.ellefen.cloud.adapter.metadata.SchemaModel;
import com.ellefen.cloud.adapter.metadata.TableDef;
import com.ellefen.cloud.adapter.schematool.SchemaViewEntry;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;

/**
 * The data source behind one open connection: its identity, options and tables.
 */
public class AdapterDatabase {
    private final AdapterFactory factory;
    private final AdapterIdentity identity;
    private SchemaModel model;
    private ConnectOptions configOptions;
    private List<TableDef> tables= new ArrayList<TableDef>();

    public AdapterDatabase(AdapterFactory factory, AdapterIdentity identity) {
        this.factory= factory;
        this.identity= identity;
    }

    /**
     * Every call makes a new StAX input factory through XMLInputFactory.newInstance, which looks
     * up the platform's implementation.
     */
    public static XMLInputFactory createInputFactory() {
        return XMLInputFactory.newInstance();
    }

    public AdapterFactory getFactory() {
        return factory;
    }

    public AdapterIdentity getIdentity() {
        return identity;
    }

    public void setModel(SchemaModel model) {
        this.model= model;
    }

    public void setConfigOptions(ConnectOptions configOptions) {
        this.configOptions= configOptions;
    }

    /**
     * Stores the list it is given, not a copy; MetaLoader.merge hands over a list it has just
     * built.
     */
    public void setTables(List<TableDef> tables) {
        this.tables= tables;
    }

    /**
     * One entry a table this database holds.
     */
    public List<SchemaViewEntry> getSchemaViews() {
        // Entries follow the order of the tables list and carry only the table name.
        List<SchemaViewEntry> views= new ArrayList<SchemaViewEntry>();
        for (TableDef table : tables)
            views.add(new SchemaViewEntry(table.getName()));
        return views;
    }
}
