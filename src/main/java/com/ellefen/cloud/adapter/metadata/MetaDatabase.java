/*
 * Opens a database described by a <name>.config XML file and a <name>.<schema>.native metadata
 * file, creating the config file when it is missing or forcenew is requested. The first open does
 * the full setup: it picks an adapter factory, writes or validates the config, reads it through
 * attach and parseDatabase, checks the connect identity, then loads or rebuilds native metadata
 * and builds the SchemaModel. Fields such as initialized, firstCreateMode, defaultUser, mapping,
 * model and session carry over, so later opens only validate options and the login user and reuse
 * the model. attach must run before getUser or mapping are used.
 */
package com.ellefen.cloud.adapter.metadata;

import com.ellefen.cloud.adapter.AdapterConnection;
import com.ellefen.cloud.adapter.AdapterDatabase;
import com.ellefen.cloud.adapter.AdapterErrorFactory;
import com.ellefen.cloud.adapter.AdapterFactory;
import com.ellefen.cloud.adapter.AdapterIdentity;
import com.ellefen.cloud.adapter.ConnectOptions;
import com.ellefen.cloud.adapter.schematool.SchemaViewEntry;
import com.ellefen.cloud.sql.CloudSession;
import com.ellefen.cloud.sql.CloudSqlException;
import com.ellefen.cloud.sql.ParseTree;
import com.ellefen.cloud.sql.error.ErrorFactory;
import com.ellefen.cloud.sql.lib.FileManager;
import com.ellefen.cloud.sql.persist.ConnectionProperties;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An in-memory view of a database defined by an XML config file
 * (<code>&lt;databaseName&gt;.config</code>) and its ".native" metadata files.
 */
public class MetaDatabase extends MetaBase {
    /**
     * Revision string of this class.
     */
    static String revision= "$Revision: #3 $";

    //
    // adapter names to factory class names
    //
    private static HashMap<String,String> factoryClassNames= new HashMap<String,String>();
    static {
        // Adapter names accepted by getAdapter, each mapped to the factory class it loads by
        // reflection; a name absent here gives no factory.
        factoryClassNames.put("Salesforce", "com.ellefen.cloud.adapter.sforce.SfFactory");
        factoryClassNames.put("RightNow", "com.ellefen.cloud.adapter.rightnow.RightNowFactory");
        factoryClassNames.put("OData", "com.ellefen.cloud.adapter.odata.ODataFactory");
        factoryClassNames.put("DynamicsCRM", "com.ellefen.cloud.adapter.dynamicscrm.DynCrmFactory");
        factoryClassNames.put("Rollbase", "com.ellefen.cloud.adapter.rollbase.RollbaseFactory");
        factoryClassNames.put("Cassandra", "com.ellefen.cloud.adapter.cassandra.CassandraFactory");
        factoryClassNames.put("MongoDB", "com.ellefen.cloud.adapter.mongodb.MongoDBFactory");
    }

    /**
     * Set once the database has been opened successfully.
     */
    private boolean initialized;

    /**
     * Database name; the config file name is derived from it.
     */
    private final String databaseName;
    private final String adapterName;
    /**
     * Always databaseName plus ".config", e.g. "sales" gives "sales.config"; this is the path
     * checked, written, read and deleted by this class.
     */
    private final String configFileName;
    /**
     * Built by loadNativeFile on the first open and handed to later adapter databases through
     * setModel.
     */
    SchemaModel model;
    /**
     * Set by parseDatabase from the Map (version 2) or non-local Schema (version 1) element; the
     * last such element read wins.
     */
    DatabaseMap mapping;
    /**
     * Users of the last attach as an array, in the HashMap's unspecified order.
     */
    MetaUser[] users;

    private final HashMap<String,ObjectEntry> tableMap= new HashMap<String,ObjectEntry>();
    private final HashMap<String,MetaUser> userMap= new HashMap<String,MetaUser>();

    /**
     * Factories by adapter name, so each name is instantiated once per MetaDatabase, and a null
     * result for an unknown name is cached too.
     */
    private final HashMap<String, AdapterFactory> adapterCache = new HashMap<String,AdapterFactory>();

    /*
     * The mode used to create the database is checked on subsequent
     * connections to make sure that we don't open a database with
     * mismatched create options.
     */
    private int firstCreateMode;

    /**
     * Default user for this database: the first user that
     * connected successfully.
     */
    private MetaUser defaultUser;

    // connection stuff
    private final Logger logger;
    public final AdapterErrorFactory errorFactory;
    /**
     * Session of the last successful open; refreshMetadata loads through it.
     */
    private CloudSession session;
    /**
     * Taken from the factory on the first open; later opens consult it to allow logins other than
     * the default user.
     */
    private boolean useUserIdentity;

    /**
     * Only records names and builds the logger and error factory; no file is touched until open.
     */
    public MetaDatabase(String adapterName, String databaseName) {
        logger= Logger.getLogger("datadirect.cloud.sql." + adapterName);
        errorFactory= new AdapterErrorFactory(logger);

        this.adapterName= adapterName;
        this.databaseName= databaseName;
        this.configFileName= databaseName + ".config";
    }

    /**
     * Returns a connection carrying every table of the model. createOption is 0 for notexist, 1
     * for forcenew and 2 for no. local marks a config file created by this call; if anything
     * fails, that file is deleted again so a later open starts from scratch.
     */
    public AdapterConnection open(ConnectionProperties props, CloudSession mySession) throws CloudSqlException {
        final String user= props.getValue("clouduser");
        props.getValue("cloudpassword");
        final String connectionString= props.getValue("cloudconnectionstring");
        final String configOptions= props.getValue("cloudconfigoptions");
        final String createDb= props.getValue("cloudcreatedb");
        final String createSchemaName= props.getValue("cloudschema");
        final String createAdapter= props.getValue("cloudadapter");

        // values to be set during processing
        MetaConfigWriter writer= null;
        AdapterConnection reply= new AdapterConnection(adapterName);
        // Parsed before the try block, so an invalid cloudcreatedb value fails without any file
        // cleanup.
        int createOption= parseCreateDbMode(createDb);
        boolean wroteConfigFile= false;
        // true when this call creates the config file
        boolean local= false;
        String useUser= null;
        String connectIdentity;
        String newConfig= null;

        try {
            //
            // Open config file unless already open
            //
            if( !initialized ) {
                // Recorded only on the first open; later opens compare against it.
                firstCreateMode= createOption;
                AdapterFactory factory;

                // No config file means this call creates the database.
                local= !mySession.getFileManager().exists(configFileName);

                factory= getAdapter(createAdapter);
                // note: input options are configured by pre-processing step in connection.
                factory.configure(props);

                // setup user
                useUserIdentity= factory.usesUserIdentity();
                // A null useUser keeps parseDatabase from adding a copy of the first user under
                // the login name.
                if (useUserIdentity)
                    useUser= user;
                else
                    useUser= null;

                //
                // In forcenew mode any existing metadata files are deleted
                // and the database is created again.
                //
                if( !local && createOption == 1) {
                    try {
                        // Attaching here only serves to learn the old mapping name so its native
                        // file can be deleted; an unreadable config is ignored because it is
                        // rewritten below.
                        attach(mySession.getFileManager(), factory, useUser);
                    } catch(Exception ee) { /* the config file is rewritten below */ }

                    // delete existing app files
                    ArrayList<String> toDelete= new ArrayList<String>();

                    // these files are deleted unconditionally
                    final String[] appExtensions=  { ".log", ".script",  ".cache", ".properties", ".backup", ".app.log" };
                    // For databaseName "sales" this queues sales.log, sales.script, sales.cache,
                    // sales.properties, sales.backup and sales.app.log.
                    for( int i= 0; i < appExtensions.length; i++ )
                        toDelete.add(databaseName + appExtensions[i]);

                    // remove original schema, if possible
                    if (mapping != null)
                        toDelete.add(databaseName + "." + mapping.getName() + ".native");

                    // Stops with an error at the first existing file that cannot be deleted.
                    deleteStaleFiles(toDelete, mySession);

                    // note: do this so we recreate below
                    local= true;
                }

                //
                // if we have no config file then we are creating this database
                // otherwise we must verify that create options match configured
                // options
                //
                if( local ) {
                    // Mode no forbids creating, and there is no config file to open.
                    if (createOption == 2)
                        throw ErrorFactory.create(465, databaseName);

                    // acquire connect identity
                    connectIdentity= factory.createIdentity(connectionString).getIdentityString();

                    // use resolved options to write config file
                    newConfig= factory.parseConfigOptions(configOptions).toOptionString();

                    // setup temp metadata for write of initial config
                    writer= new MetaConfigWriter(errorFactory);
                    // The first write has no schema views; they are added after the metadata
                    // loads, once wroteConfigFile is true.
                    wroteConfigFile= writeConfigFile(mySession, writer, createAdapter, user, createSchemaName, connectIdentity, newConfig, null);
                }

                // take from metadata
                attach(mySession.getFileManager(), factory, useUser);

                // an existing config file must match the requested options
                if (!local && createOption != 2) {
                    // Only an existing config file is checked here, and mode no skips the check
                    // entirely.
                    validateConfigOptions(createSchemaName, configOptions);
                }
            } else {
                //
                // Verify create parameters. We assert that firstCreateMode value must
                // be the same for every open thereafter.
                //
                if (createOption == 1 && firstCreateMode != createOption) {
                    if (logger.isLoggable(Level.CONFIG)) {
                        logger.logp(Level.CONFIG, logger.getName(), "MetaDatabase.open",
                                    "[CONFIG_OPTIONS_MISMATCH=3][firstCreateDb="
                                    + firstCreateMode + "][createDb=" + createOption + "]");
                    }
                    throw ErrorFactory.create(9090);
                }

                // note: this only succeeds if createSchemaName == configuredSchema
                if (createOption != 2)
                    validateConfigOptions(createSchemaName, configOptions);
            }

            // userMap comes from the latest attach, which on the first open may include a copy of
            // the first user under this name.
            MetaUser loginUser = getUser(user);
            if (null == loginUser)
                throw ErrorFactory.create(9037, user);

            // Later opens must log in as the first open's user unless the adapter uses per-user
            // identities; names are compared because each attach builds new MetaUser objects.
            if (initialized) {
                // later connections must use the first user unless the adapter uses user identities;
                // users are compared by name, as each attach reads them anew
                if (!loginUser.getName().equals(defaultUser.getName()) && !useUserIdentity)
                    throw ErrorFactory.create(9037, user);
            } else
                defaultUser = loginUser;

            // acquire factory for metadata
            AdapterDatabase realDb= null;
            // The factory is chosen by the adapter name stored in the mapping, not by
            // cloudadapter.
            AdapterFactory factory= getAdapter(mapping.getAdapterName());

            // create identity string for REAL database
            AdapterIdentity realIdentity = null;
            // The real identity joins the stored session options and the connection string with
            // ';', e.g. "a=1" and "b=2" give "a=1;b=2"; a null connection string is appended as
            // the text "null".
            StringBuilder sb = new StringBuilder();
            sb.append(mapping.getSessionOptions());
            sb.append(';');
            sb.append(connectionString);
            realIdentity = factory.createIdentity(sb.toString());

            // get create identity from metadata database
            String createIdentity= factory.createIdentity(mapping.getSessionOptions()).getIdentityString();
            String realConnectIdentity= realIdentity.getIdentityString();

            // The connection string may add options, but the identity they produce must equal that
            // of the stored session options alone, otherwise the open fails.
            if( !realConnectIdentity.equals(createIdentity) ) {
                if (logger.isLoggable(Level.CONFIG)) {
                    logger.logp(Level.CONFIG, logger.getName(), "MetaDatabase.open",
                                    "[CONFIG_OPTIONS_MISMATCH=4]" +
                                    "[schemaName=" + createSchemaName + ']' +
                                    "[createIdentityString=" + createIdentity + ']' +
                                    "[identityString=" + realConnectIdentity + ']');
                }
                throw ErrorFactory.create(9090);
            }

            // -- create the adapter database
            ConnectOptions configOptionsKeys= factory.parseConfigOptions(mapping.getConfigOptions());
            // On later opens the shared model is handed to this new adapter database right away;
            // on the first open it is set only after loading.
            realDb= factory.createDatabase(reply, realIdentity, this);

            // -- set realDb for reuse (if previously initialized)
            if (initialized)
                realDb.setModel(model);

            // -- pass the config options to the adapter database
            realDb.setConfigOptions(configOptionsKeys);

            //
            // first open: load the metadata and build the model
            //
            if (!initialized) {
                // noCache starts from the identity and is forced true by a refresh request, which
                // makes loadNativeFile discard any existing native file.
                boolean noCache = realIdentity.isNoCache();
                // Options the adapter marks for persisting are written back to the config file,
                // and the flag is then cleared.
                if (configOptionsKeys.isPersistRequired()) {
                    // must persist updated options
                    if (writer == null)
                        writer = new MetaConfigWriter(errorFactory);

                    writeConfigFile(mySession, writer, createAdapter, user, createSchemaName,
                            realConnectIdentity, configOptionsKeys.toOptionString(), null);
                    configOptionsKeys.setPersistRequired(false);
                }

                if (configOptionsKeys.isRefreshRequired()) {
                    // force refresh of real db
                    configOptionsKeys.setRefreshRequired(false);
                    noCache = true;
                }

                // With counts null the fallback never retries, so any load error ends this open.
                loadWithFallback(databaseName, realDb, noCache, null, mySession);

                // a newly written config file also gets the schema views of the database
                if (wroteConfigFile) {
                    // A freshly created config is rewritten with the adapter's schema views,
                    // reattached so mapping carries them, and the metadata is loaded again with
                    // the cache allowed.
                    List<SchemaViewEntry> realViews= realDb.getSchemaViews();

                    if (null != realViews) {
                        writeConfigFile(mySession, writer, createAdapter, user, createSchemaName,
                                realConnectIdentity, newConfig, realViews);

                        attach(mySession.getFileManager(), factory, useUser);

                        loadWithFallback(databaseName, realDb, false, null, mySession);
                    }
                }

                // keep the model for later connections
                realDb.setModel(model);
            }

            // register the model's tables with the connection
            for (int i = 0, n = model.getEntryCount(); i < n; i++) {
                // Runs on every open, so each connection gets all tables from the shared model.
                reply.addTable(realDb, model.getEntry(i).getTable());
            }

            // initialized is set last, so a failed first open leaves the next call to run the full
            // setup again.
            session= mySession;
            initialized= true;
        } catch (CloudSqlException sqle) {
            // Deleting a config file written by this call means the next open finds no file and
            // creates the database again; cleanup errors are only logged so the original error is
            // still thrown.
            if (local) {
                try {
                    mySession.getFileManager().delete(configFileName);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.CONFIG)) {
                        logger.logp(Level.CONFIG, logger.getName(), "MetaDatabase.open", 
                                "failed cleanup of config file", t);
                    }
                }
            }
            throw sqle;
        } catch (Exception e) {
            if (local) {
                try {
                    mySession.getFileManager().delete(configFileName);
                } catch (Throwable t) {
                    if (logger.isLoggable(Level.CONFIG)) {
                        logger.logp(Level.CONFIG, logger.getName(), "MetaDatabase.open",
                                "failed cleanup of config file", t);
                    }
                }
            }
            // Any other exception is wrapped with code 458 after the same cleanup.
            throw ErrorFactory.wrap(e, 458, null);
        }

        return reply;
    }

    /**
     * loads the native file, possibly invoking a complete reload.
     * @param databaseName
     * @param realDb
     * @param reloadModel
     * @param counts
     * @param mySession
     * @throws CloudSqlException
     */
    final void loadWithFallback(String databaseName, AdapterDatabase realDb, boolean reloadModel, HashMap<String, Integer> counts, CloudSession mySession) throws CloudSqlException {
        // Retries once with a forced reload and no counts only when the first attempt failed with
        // vendor code -9530 or -9531, was not already a reload and had counts; every other failure
        // is rethrown unchanged.
        try {
            loadNativeFile(databaseName, realDb, reloadModel, counts, mySession);
        } catch (CloudSqlException sqle) {
            boolean reload= false;

            switch (sqle.getVendorCode()) {
            case -9531:
            case -9530: {
                // E.g. refreshMetadata with cached false and non-null flags can retry, while open,
                // which passes null counts, cannot.
                reload= !reloadModel && counts != null;
                break;
            }

            default: {}
            }

            if (!reload)
                throw sqle;

            loadNativeFile(databaseName, realDb, true, null, mySession);
        }
    }

    /**
     * Loads native metadata for the mapped schema from its file when allowed, otherwise reads it
     * from the real database and saves it, then merges it into realDb and rebuilds model.
     */
    private final void loadNativeFile(String databaseName, AdapterDatabase realDb, boolean reload, HashMap<String, Integer> counts, CloudSession mySession) throws CloudSqlException {
        final AdapterFactory factory= realDb.getFactory();
        final ConnectOptions configOptions= factory.parseConfigOptions(mapping.getConfigOptions());
        final FileManager fileManager = mySession.getFileManager();

        String nativeFile= null;

        try {
            final MetaLoader loader= factory.createLoader(this, configOptions);

            // -- native metadata file of the mapped schema
            nativeFile= databaseName + "." + mapping.name + ".native";

            // The file name built above is e.g. "sales.crm.native" for database sales and mapping
            // crm; loadedXml stays false unless that file is read successfully.
            boolean loadedXml= false;

            if (fileManager.exists(nativeFile)) {
                // A reload or a counts map discards the saved file, so metadata is re-read from
                // the database.
                if (reload || counts != null) {
                    fileManager.delete(nativeFile);
                } else {
                    // Set false only for vendor code -9547, which keeps the file in place; any
                    // other read failure deletes it.
                    boolean deleteOnError= true;

                    InputStream is= mySession.getFileManager().openInput(nativeFile);

                    try {
                        loadedXml= loader.readNative(nativeFile, is, databaseName);
                        is.close();
                        is = null;

                        // readNative returning false deletes the file and falls through to a read
                        // from the database.
                        if (!loadedXml) {
                            fileManager.delete(nativeFile);
                        }
                    } catch(CloudSqlException sqle) {
                        if (sqle.getVendorCode() == -9547) {
                            // keep the file for this error
                            deleteOnError= false;
                        }

                        throw sqle;
                    } finally {
                        // is is still open only when reading threw, so the file is closed and,
                        // unless kept, deleted.
                        if (is != null) {
                            is.close();
                            if (deleteOnError)
                                fileManager.delete(nativeFile);
                        }
                    }
                }
            }

            if (!loadedXml) {
                // Also runs when no native file existed.
                loader.readFromDatabase(realDb);

                // note: save metadata before we attempt to use it
                OutputStream os= null;
                try {
                    os= fileManager.openOutput(nativeFile);
                    loader.writeNative(os);
                    os.close();
                    os = null;
                } finally {
                    // A failed save leaves no partial native file behind.
                    if (os != null) {
                        os.close();
                        fileManager.delete(nativeFile);
                    }
                }
            }

            // merge the loaded metadata into the adapter database
            loader.merge(realDb, mapping.getSchemaView());

            // create schema model
            SchemaModelFactory smf= factory.createSchemaModelFactory();
            // The model is built from the same parsed options, the mapping's schema view, the
            // loader and realDb, and is stored in model for later opens.
            smf.withOptions(configOptions).withSchemaView(mapping.getSchemaView()).withLoader(loader).withMetaDatabase(this);
            smf.withAdapterDatabase(realDb);
            model= smf.build();
        } catch (FileNotFoundException fnf) {
            // Missing-file and other I/O errors are wrapped with codes 467 and 452, naming the
            // native file.
            throw ErrorFactory.wrap(fnf, 467,
                                        nativeFile);
        } catch (IOException e) {
            throw ErrorFactory.wrap(e, 452,
                                        nativeFile);
        }

        return;
    }

    /**
     * Checks the config path with java.io.File: a directory at that path or a parent that is not a
     * directory is an error, and a missing parent is created. A failed write closes and deletes
     * the partial file. A normal return always yields true; failures surface as exceptions.
     */
    private final boolean writeConfigFile(CloudSession mySession, MetaConfigWriter writer, String realAdapterName,
                                          String user, String createSchema, String realConnectIdentity, String realConfigOptions, List<SchemaViewEntry> views)
    throws CloudSqlException {
        OutputStream os= null;
        boolean status= false;

        try {
            try {
                final File file= new File(configFileName);
                final boolean fileExists= file.exists();

                if (fileExists) {
                    if (file.isDirectory()) {
                        throw ErrorFactory.create(9549);
                    }
                } else {
                    final File directoryFile= file.getParentFile();

                    // a plain file name has no parent directory to check
                    if (directoryFile != null) {
                        if (directoryFile.exists()) {
                            if (!directoryFile.isDirectory()) {
                                throw ErrorFactory.create(9550,
                                                            directoryFile.getPath());
                            }
                        } else {
                            try {
                                directoryFile.mkdirs();
                            } catch (Exception ex) {
                                throw ErrorFactory.wrap(ex, 9273, configFileName);
                            }
                        }
                    }
                }

                os= mySession.getFileManager().openOutput(configFileName);
                writer.writeConfig(realAdapterName, user, createSchema, realConnectIdentity, realConfigOptions, views, os);
                os.close();
                os = null;
                status= true;
            } finally {
                if( os != null ) {
                    os.close();
                    mySession.getFileManager().delete(configFileName);
                }
            }
        } catch (FileNotFoundException ex) {
            throw ErrorFactory.wrap(ex, 9273, configFileName);
        } catch (IOException ex) {
            throw ErrorFactory.wrap(ex, 452, configFileName);
        }

        return status;
    }

    /**
     * Reloads metadata through the session of the last successful open; cached is passed as the
     * reload flag and flags as the counts map, so non-null flags always discard the native file
     * and allow the fallback retry.
     */
    public void refreshMetadata(
        AdapterDatabase database,
        SchemaTable allTable,
        boolean cached,
        HashMap<String,Integer> flags)
    throws CloudSqlException {
        loadWithFallback(databaseName, database, cached, flags, session);
    }

    /**
     * The schema name must equal the mapping name; when options are given, the identity of their
     * parsed form must equal that of the stored options. Null or empty options skip the identity
     * check, and any mismatch logs at CONFIG and fails with code 9090.
     */
    private final void validateConfigOptions(String schemaName, String configOptions) throws CloudSqlException {
        //
        // The schema name and the identity of the config options
        // must match those stored in the mapping.
        //
        if(!mapping.getName().equals(schemaName)) {
            if (logger.isLoggable(Level.CONFIG)) {
                logger.logp(Level.CONFIG, logger.getName(), 
                        "MetaDatabase.validateConfigOptions",
                            "[CONFIG_OPTIONS_MISMATCH=1]");
            }
            throw ErrorFactory.create(9090);
        }

        if (configOptions != null && configOptions.length() != 0) {
            AdapterFactory factory= getAdapter(this.mapping.getAdapterName());

            ConnectOptions curOpts= factory.parseConfigOptions(this.mapping.getConfigOptions());
            ConnectOptions newOpts= factory.parseConfigOptions(configOptions);

            String curIdentity= curOpts.getIdentity();
            String newIdentity= newOpts.getIdentity();
            if(!curIdentity.equals(newIdentity)) {
                if (logger.isLoggable(Level.CONFIG)) {
                    logger.logp(Level.CONFIG, logger.getName(), 
                                "MetaDatabase.validateConfigOptions",
                                "[CONFIG_OPTIONS_MISMATCH=2]" +
                                "[schemaName=" + schemaName + ']' +
                                "[adapterName=" + mapping.getAdapterName() + ']' +
                                "[createIdentity=" + curIdentity + ']' +
                                "[connectIdentity=" + newIdentity + ']');
                }
                throw ErrorFactory.create(9090);
            }
        }
    }

    /**
     * Falls back to "PUBLIC" for an unknown user or for a user with no default schema.
     */
    public String getDefaultSchema(String user) {
        MetaUser loginUser = this.userMap.get(user);

        if (null != loginUser) {
            String value = loginUser.getDefaultSchema();

            if (value != null)
                return value;
        }

        return "PUBLIC";
    }

    public SchemaTable getTable(final String tableName) {
        return model.tables.get(tableName);
    }

    public MetaUser getUser(final String username) {
        return this.userMap.get(username);
    }

    /**
     * The column's parent identifier names the table, and the column's own identifier is passed to
     * that table's getTableDef; both nodes must be ParseTree.Identifier instances.
     */
    public TableDef getColumn(ParseTree.Node column) {
        return getTable(
            ((ParseTree.Identifier) column.parent).name).getTableDef(((ParseTree.Identifier) column).name);
    }

    /**
     * Missing files are skipped; the first existing file that cannot be deleted is logged and
     * fails with code 9089, leaving any later files in place.
     */
    private final void deleteStaleFiles(ArrayList<String> fileList, CloudSession mySession) throws CloudSqlException {
        final int size= fileList.size();
        String file= null;

        for( int i= 0; i < size; i++) {
            file= fileList.get(i);

            if (mySession.getFileManager().exists(file) && !mySession.getFileManager().delete(file)) {
                logger.fine("CREATEMODE: Unable to delete: " + file);
                throw ErrorFactory.create(9089);
            }
        }
    }

    /**
     * Re-reads the config file into userMap and mapping. Both maps are cleared first, so a failed
     * attach leaves no users. Each top-level element must be Database, and the input stream is
     * closed in finally.
     */
    public void attach(FileManager flm, AdapterFactory factory, String useUser) throws CloudSqlException {

        tableMap.clear();
        userMap.clear();

        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.CONFIG, logger.getName(), "MetaDatabase.initialize",
                        "Attaching to database: " + configFileName);

        try {
            InputStream is= flm.openInput(configFileName);

            XMLInputFactory xmlif= AdapterDatabase.createInputFactory();
            XMLStreamReader xmlr= null;
            
            try {
                xmlr= xmlif.createXMLStreamReader(is, "UTF-8");
                
                int next;
                
                /* loop over top-level parse events */
                for( next= xmlr.next(); next != XMLStreamReader.END_DOCUMENT; next= xmlr.next() ) {
                    
                    if( next == XMLStreamReader.START_ELEMENT ) {
                        requireElement(xmlr, "Database");
                        // Only versions 1 and 2 are accepted; the version decides which element
                        // holds the mapping in parseDatabase.
                        int fileVersion= readIntAttribute(xmlr, null, "version", 0);

                        if (2 !=  fileVersion &&
                            fileVersion != 1) {
                            throw AdapterErrorFactory.unsupportedVersion(configFileName, fileVersion, 2);
                        }

                        parseDatabase(databaseName, xmlr, factory, useUser, fileVersion);
                    }
                }
                
                xmlr.close();
            } catch (XMLStreamException ese) {
                throw AdapterErrorFactory.xmlError(ese);
            } finally {
                is.close();
            }
        } catch( FileNotFoundException fnf) {
            throw ErrorFactory.wrap(fnf, 467, configFileName);
        } catch (IOException e) {
            throw ErrorFactory.wrap(e, 452, configFileName);
        }
    }

    /**
     * Reads the children of Database until the first END_ELEMENT, so User and mapping parsing must
     * leave the reader past their own end tags. lastLocalUser holds the first User read.
     */
    private final void parseDatabase(String databaseName, XMLStreamReader xmlr, AdapterFactory factory, String defaultUserName, int version) throws XMLStreamException, CloudSqlException {

        MetaUser lastLocalUser= null;

        int next;

        for( next= xmlr.next(); next != XMLStreamReader.END_ELEMENT; next= xmlr.next() ) {
            if (next == XMLStreamReader.START_ELEMENT) {
                String name= xmlr.getLocalName();

                if( 0 == name.compareTo("User")) {
                    // ELEMENT: <User>
                    MetaUser user= new MetaUser();
                    user.read(xmlr);
                    userMap.put(user.getName(), user);
                    if (null == lastLocalUser)
                        lastLocalUser= user;

                } else if (version > 1 && 0 == name.compareTo("Map")) {
                    // ELEMENT: <Map>
                    mapping = new DatabaseMap();
                    // Version 2 reads the mapping from Map, version 1 from a Schema whose type is
                    // not local.
                    mapping.parse(databaseName, xmlr, factory);
                } else if (version == 1 && 0 == name.compareTo("Schema") &&
                           !xmlr.getAttributeValue(null, "type").equals("local")) {
                    // ELEMENT: <Schema>
                    mapping = new DatabaseMap();
                    mapping.parse(databaseName, xmlr, factory);

                }
            }
        }

        // register the requested user name as a copy of the first user
        if (defaultUserName != null && null != lastLocalUser && userMap.get(defaultUserName) == null) {
            // When a user name is given, at least one User was read, and that name has no User
            // element, the name gets a copy of the first user's default schema and use schemas.
            MetaUser user = new MetaUser();
            user.setDefaultSchema(lastLocalUser.getDefaultSchema());
            user.setUseSchemas(lastLocalUser.getUseSchemas());
            user.name = defaultUserName;
            userMap.put(defaultUserName, user);
        }

        // cache the users as an array
        Collection<MetaUser> tmp = userMap.values();
        // users is rebuilt from userMap after any copy is added, so it includes that user.
        users = new MetaUser[tmp.size()];
        tmp.toArray(users);

        return;
    }

    // forcenew = 1, notexist (default) = 0, no = 2
    private final int parseCreateDbMode(String createDb) throws CloudSqlException {
        // Case-insensitive: "ForceNew" gives 1, "notexist" 0, "no" 2; null or empty defaults to 0,
        // and anything else is an invalid cloudcreatedb property.
        int value;

        if (null != createDb && createDb.length() > 0) {
            createDb= createDb.toLowerCase();

            if (createDb.equals("forcenew"))
                value= 1;
            else if (createDb.equals("notexist")) {
                value= 0;
            } else if (createDb.equals("no")) {
                value= 2;
            } else {
                throw errorFactory.invalidProperty("cloudcreatedb");
            }
        } else {
            value= 0;
        }

        return value;
    }

    /**
     * Looks up or creates the factory for an adapter name. The class comes from factoryClassNames;
     * a one-String constructor receives adapterName, otherwise a two-String one receives the name
     * looked up and adapterName. Reflection errors are wrapped with code 458, and an unknown name
     * yields null, which is cached like a factory.
     */
    public AdapterFactory getAdapter(String realAdapter) throws CloudSqlException {
        AdapterFactory factory= adapterCache.get(realAdapter);

        if (factory == null) {
            String factoryClassName= factoryClassNames.get(realAdapter);

            if (factoryClassName != null) {
                try {
                    Class klass= Class.forName(factoryClassName);
                    Constructor constructor;

                    // factories take either (adapterName) or (realAdapter, adapterName)
                    try {
                        constructor= klass.getConstructor(String.class);
                    } catch (NoSuchMethodException nsme) {
                        constructor= klass.getConstructor(String.class, String.class);
                    }

                    if (constructor.getParameterTypes().length == 1) {
                        factory= (AdapterFactory) constructor.newInstance(this.adapterName);
                    } else {
                        factory= (AdapterFactory) constructor.newInstance(realAdapter, this.adapterName);
                    }
                } catch (Exception e) {
                    throw ErrorFactory.wrap(e, 458,
                                                factoryClassName);
                }
            }

            // cache for reuse
            adapterCache.put(realAdapter, factory);
        }

        return factory;
    }

    public SchemaModel getModel() {
        return model;
    }

    public DatabaseMap getMapping() {
        return mapping;
    }
}
