/*
 * Checks that Violations, given true and "1,3", fills only its driving and motorVehicle lists from
 * its catalogue, and that each new PreviousChallan gets a distinct non-zero id and empty lists.
 */
package com.quatatro.nayan.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ViolationsTest {

    @Test
    public void mappingFillsOnlyItsCategoriesWithCatalogueIds() {
        Violations violations = new Violations(true, "1,3");
        // With "1,3" the other four lists stay empty; driving holds 22 entries, the first with id
        // "4", and every motorVehicle entry carries catId "3".
        assertEquals(22, violations.driving.size());
        assertTrue(violations.motorVehicle.size() > 0);
        assertTrue(violations.dangerousDriving.isEmpty());
        assertTrue(violations.commercial.isEmpty());
        assertTrue(violations.dangerousCommercial.isEmpty());
        assertTrue(violations.parking.isEmpty());
        assertEquals("4", violations.driving.get(0).id);
        for (Challan challan : violations.motorVehicle) assertEquals("3", challan.catId);
    }

    @Test
    public void everyCaptureGetsItsOwnNonZeroId() {
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (int i = 0; i < 100; i++) {
            PreviousChallan capture = new PreviousChallan();
            assertTrue(capture.id != 0);
            // Set.add returns false on a repeat, so this fails as soon as two of the 100 ids
            // collide.
            assertTrue(ids.add(capture.id));
            assertTrue(capture.challanIds.isEmpty() && capture.superButtons.isEmpty());
        }
    }
}
