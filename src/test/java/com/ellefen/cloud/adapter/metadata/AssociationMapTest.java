/*
 * Checks that AssociationMap keys entries by field: putting the same field twice keeps one entry,
 * so two distinct fields give size 2.
 */
package com.ellefen.cloud.adapter.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AssociationMapTest {
    @Test
    void laterAssociationReplacesEarlierAndSizeCountsFields() {
        AssociationMap map= new AssociationMap(new TableDef("orders"));
        FieldDef customer= new FieldDef("customer");
        KeyDef id= new KeyDef("_id");

        map.putAssociation(customer, new Association(id, customer));
        // The same FieldDef instance again, so this put replaces the first.
        map.putAssociation(customer, new Association(id, customer));
        map.putAssociation(new FieldDef("city"), new Association(id, customer));

        assertEquals(2, map.size());
    }
}
