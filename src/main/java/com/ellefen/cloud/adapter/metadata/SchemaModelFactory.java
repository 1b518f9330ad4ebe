/*
 * Collects its inputs through chained with methods, each of which returns this. build creates a
 * SchemaModel from the tables the loader holds at that moment, so withLoader has to come before
 * build.
 */
package com.ellefen.cloud.adapter.metadata;

import com.ellefen.cloud.adapter.AdapterDatabase;
import com.ellefen.cloud.adapter.ConnectOptions;
import com.ellefen.cloud.adapter.schematool.SchemaViewEntry;

import java.util.List;

/**
 * Builds a new schema model from a load: every table the loader read, so a refresh shows the
 * tables that have appeared since the schema view was written.
 */
public class SchemaModelFactory {
    private ConnectOptions options;
    private List<SchemaViewEntry> schemaView;
    private MetaLoader loader;
    private MetaDatabase metaDatabase;
    private AdapterDatabase adapterDatabase;

    public SchemaModelFactory withOptions(ConnectOptions options) {
        this.options= options;
        return this;
    }

    public SchemaModelFactory withSchemaView(List<SchemaViewEntry> schemaView) {
        this.schemaView= schemaView;
        return this;
    }

    public SchemaModelFactory withLoader(MetaLoader loader) {
        this.loader= loader;
        return this;
    }

    public SchemaModelFactory withMetaDatabase(MetaDatabase metaDatabase) {
        this.metaDatabase= metaDatabase;
        return this;
    }

    public SchemaModelFactory withAdapterDatabase(AdapterDatabase adapterDatabase) {
        this.adapterDatabase= adapterDatabase;
        return this;
    }

    public SchemaModel build() {
        // Reads the loader's protected list directly, which this package allows. SchemaModel
        // copies the tables into its own map as it is built, but the TableDef objects themselves
        // are shared.
        return new SchemaModel(loader.tables);
    }
}
