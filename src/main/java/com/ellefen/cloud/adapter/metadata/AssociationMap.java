/*
 * Holds one Association per FieldDef for an owning TableDef; putting a field that is already
 * present replaces its association, and each put clears cachedIndex so a stale index is dropped.
 */
package com.ellefen.cloud.adapter.metadata;

import java.util.HashMap;

/**
 * An {@code AssociationMap} contains a map of associations.
 */
public class AssociationMap {
    /**
     * Revision string of this class.
     */
    static String revision= "$Revision: #1 $";

    private final HashMap<FieldDef,Association> associations= new HashMap<FieldDef,Association>();
    private final TableDef owner;
    private int[] cachedIndex;

    public AssociationMap(TableDef owner) {
        this.owner= owner;
    }

    public void putAssociation(FieldDef fieldDef, Association association) {
        cachedIndex= null;
        associations.put(fieldDef, association);
    }

    public int size() {
        return associations.size();
    }
}
