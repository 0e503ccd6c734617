/*
 * Checks AppSession's mana limits and its comma-joined session log, using a Robolectric
 * application.
 */
package com.quatatro.nayan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSessionTest {

    @Test
    public void manaStaysBetweenZeroAndSixHundredAndSessionsAppend() {
        AppSession session = new AppSession(RuntimeEnvironment.getApplication());
        session.setMana(595);
        // Adding to 595 must stop at 600, removing from 4 must stop at 0, and setting 900 directly
        // must still read 600.
        session.addMana();
        assertEquals(600, session.getMana());
        session.setMana(4);
        session.deductMana();
        assertEquals(0, session.getMana());
        session.setMana(900);
        assertEquals(600, session.getMana());

        session.setUserSessionDetails("1&LOG-IN&a");
        session.setUserSessionDetails("1&LOG-OUT&b");
        // Each setUserSessionDetails call appends its entry after a comma, and clearing leaves
        // null rather than an empty string.
        assertEquals("1&LOG-IN&a,1&LOG-OUT&b", session.getUserSessionDetails());
        session.clearUserSessionDetails();
        assertNull(session.getUserSessionDetails());
    }
}
