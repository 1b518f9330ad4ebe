/*
 * The constructor parses the text once into an insertion-ordered map. toOptionString writes back
 * every key, while getIdentity writes only the identity keys. The persist and refresh flags are
 * never read from the text and start false; only their setters change them.
 */
package com.ellefen.cloud.adapter;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.StringJoiner;

/**
 * Options given as {@code key=value;key=value} text. Keys ignore case, and a later value of a key
 * replaces an earlier one. The identity is made of the identity keys alone, in their fixed order.
 */
public class ConnectOptions {
    /**
     * A repeated key replaces the value but keeps the key's first position, so A=1;b=2;a=3 reads
     * back as a=3;b=2.
     */
    private final LinkedHashMap<String,String> values= new LinkedHashMap<String,String>();
    private final String[] identityKeys;
    private boolean persistRequired;
    private boolean refreshRequired;

    public ConnectOptions(String text, String... identityKeys) {
        this.identityKeys= identityKeys;
        if (text != null) {
            // Splitting on ';' means a value can't hold a semicolon, and empty pieces such as
            // those from a trailing ';' are skipped.
            for (String option : text.split(";")) {
                int eq= option.indexOf('=');
                // A piece with no '=' or one starting with '=' is dropped. Only the first '='
                // splits, so opt=a=b stores opt with value a=b.
                if (eq > 0)
                    values.put(option.substring(0, eq).trim().toLowerCase(), option.substring(eq + 1).trim());
            }
        }
    }

    /**
     * Keys are stored in lower case, so a lookup must use lower case: getValue("Host") returns
     * null even when the text had Host=h.
     */
    public String getValue(String key) {
        return values.get(key);
    }

    public String toOptionString() {
        return join(values.keySet());
    }

    /**
     * Reads back, as options, to the same identity.
     */
    public String getIdentity() {
        // Identity keys have to be given in lower case to match the stored keys, and keys without
        // a value are left out. With keys host, port, database and text
        // Database=shop;port=1;host=h;user=u, the result is host=h;port=1;database=shop.
        return join(Arrays.asList(identityKeys));
    }

    private String join(Collection<String> keys) {
        StringJoiner joined= new StringJoiner(";");
        for (String key : keys) {
            if (values.get(key) != null)
                joined.add(key + "=" + values.get(key));
        }
        return joined.toString();
    }

    public boolean isPersistRequired() {
        return persistRequired;
    }

    public void setPersistRequired(boolean persistRequired) {
        this.persistRequired= persistRequired;
    }

    public boolean isRefreshRequired() {
        return refreshRequired;
    }

    public void setRefreshRequired(boolean refreshRequired) {
        this.refreshRequired= refreshRequired;
    }
}
