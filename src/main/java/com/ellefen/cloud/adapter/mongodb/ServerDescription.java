package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireConnection;
import com.ellefen.cloud.sql.CloudSqlException;
import com.ellefen.cloud.sql.error.ErrorLog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Server description.
 */
public class ServerDescription {
    private static String revision = "$Revision: #2 $";

    private String host;
    private boolean authenticated;
    private boolean secure;
    private boolean preferSecondary;
    private int connectTimeout;
    private int batchSize;
    /**
     * Candidate hosts other than the primary. pickHost() removes each one it returns, so a host is
     * handed out once per addHost().
     */
    private ArrayList<String> hosts;
    private String primaryHost;
    private String serverVersion = null;
    /**
     * For example, "2.4.6" is stored as 20406.
     */
    private long versionNumber = 0;
    SecureRandom random;

    private int fetchSize;

    /**
     * Set host.
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Get host.
     */
    public String getHost() {
        return host;
    }

    /**
     * Set authenticated.
     */
    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    /**
     * Is authenticated.
     */
    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Set secure.
     */
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * Is secure.
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * Set prefer secondary.
     */
    public void setPreferSecondary(boolean preferSecondary) {
        this.preferSecondary = preferSecondary;
    }

    /**
     * Is prefer secondary.
     */
    public boolean isPreferSecondary() {
        return preferSecondary;
    }

    /**
     * Set connect timeout.
     *
     * @param connectTimeout the connect timeout
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Get connect timeout.
     *
     * @return the connect timeout in milliseconds
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Set batch size.
     *
     * @param batchSize batch size
     */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * Get batch size.
     *
     * @return batch size.
     */
    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Set fetch size.
     *
     * @param fetchSize fetch size
     */
    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    /**
     * Get fetch size.
     *
     * @return fetch size.
     */
    public int getFetchSize() {
        return fetchSize;
    }

    /**
     * Add a host unless it is the primary host.
     *
     * @param host a host
     */
    public void addHost(String host) {
        // Matches the primary ignoring case; a null primary matches nothing. Duplicate hosts are
        // kept.
        if (host.equalsIgnoreCase(primaryHost)) {
            return;
        }
        if (null == hosts) {
            hosts = new ArrayList<String>();
        }
        hosts.add(host);
    }

    /**
     * A host pick algorithm implementation. Currently random.
     *
     * @return a host
     */
    public String pickHost() {
        // Null when no host was added or all of them have been picked.
        if (null == hosts) {
            return null;
        }

        int size = hosts.size();
        if (size == 0) {
            return null;
        }
        int ix = 0;
        try {
            if (null == random) {
                // The generator is created on first use and kept for later calls.
                random = SecureRandom.getInstance("SHA1PRNG");
            }
            ix = random.nextInt(size);
        } catch (Exception e) {
            // the first host is picked when no random generator is available
        }
        // Removed so that repeated calls walk through the remaining hosts.
        return hosts.remove(ix);
    }

    /**
     * Set primary host.
     *
     * @param primaryHost primary host
     */
    public void setPrimaryHost(String primaryHost) {
        this.primaryHost = primaryHost;
    }

    /**
     * Get primary host.
     *
     * @return primary host
     */
    public String getPrimaryHost() {
        return primaryHost;
    }

    /**
     * Get the server version.
     *
     * @return server version
     */
    public String getServerVersion() {
        return serverVersion;
    }

    /**
     * Get the server version number.
     *
     * @return version number in major * 10000 + minor * 100 + maint
     */
    public long getVersionNumber() {
        return versionNumber;
    }

    /**
     * Apply description to connection object.
     *
     * @param connection connection object to be modified
     * @throws CloudSqlException error when unable to update properties
     */
    public void applyTo(WireConnection connection) throws CloudSqlException {
        connection.configure(this);
    }

    /**
     * Read server version. Populates serverVersion and versionNumber properties.
     *
     * @param connection connection to get version
     * @throws CloudSqlException error getting version
     */
    public void readVersion(WireConnection connection) throws CloudSqlException {
        serverVersion = connection.getServerVersion();
        int v[] = parseVersion(serverVersion);
        // Missing parts count as 0, so "3.0" gives 30000 and "2.4.6" gives 20406.
        versionNumber = (v[0] * 10000) + (v[1] * 100) + v[2];
    }

    /**
     * Parse a dotted version representation into numbers.
     *
     * @param in version in dotted form
     * @return numeric array in {major, minor, maint} form
     */
    public static int[] parseVersion(String in) {
        // Parts that are never parsed stay 0.
        int result[] = new int[3];
        try {
            int pos = 0;
            int end = 0;
            for (int i = 0; i < 3; i++) {
                if (end < in.length()) {
                    end = in.indexOf('.', pos);
                    if (end == -1) {
                        end = in.length();
                    }
                    result[i] = Integer.parseInt(in.substring(pos, end));
                    pos = end + 1;
                }
            }
        } catch (Exception e) {
            // A part that is not a number ends parsing and keeps the earlier parts, so "3.2.0-rc1"
            // gives {3, 2, 0}. A null input gives {0, 0, 0}.
            if (ErrorLog.logger.isLoggable(Level.CONFIG)) {
                ErrorLog.logger.logp(Level.CONFIG,
                               ErrorLog.logger.getName(), "MongoDBMetaData.parseDatabaseVersionNumber",
                                "Unable to parse: " + in, e);
            }
        }
        return result;
    }
}
