package com.ellefen.cloud.adapter.metadata;

/**
 * An association between a key and a field.
 */
public class Association {
    /**
     * Revision string of this class.
     */
    static String revision= "$Revision: #1 $";

    /**
     * Source key definition for this association.
     */
    private final KeyDef source;

    /**
     * Target field definition for this association.
     */
    private final FieldDef target;

    /**
     * Both ends are fixed at construction, and neither is checked for null.
     */
    public Association(final KeyDef source, final FieldDef target) {
        this.source= source;
        this.target= target;
    }
}
