/*
 * Builds the video-data store on a Robolectric application context and checks that a removal
 * deletes a row only when all four values match one row, and that clearing it leaves nothing.
 */
package com.quatatro.nayan.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBTest {

    @Test
    public void aRowIsRemovedOnlyByAllFourOfItsValues() {
        DB db = new DB(RuntimeEnvironment.getApplication());
        db.addVideoData("12.97", "77.59", "", "", "101", "a.mp4");
        db.addVideoData("12.97", "77.59", "", "", "101", "b.mp4");
        // Each of these two calls differs from row a.mp4 in one value, 77.6 for 77.59 and 102 for
        // 101, so both rows must survive.
        db.removeVideoData("12.97", "77.6", "101", "a.mp4");
        db.removeVideoData("12.97", "77.59", "102", "a.mp4");
        assertEquals(2, db.getVideoData().size());
        db.removeVideoData("12.97", "77.59", "101", "a.mp4");
        assertEquals(1, db.getVideoData().size());
        assertEquals("b.mp4", db.getVideoData().get(0).getAsString("videoFileName"));
        db.removeAllVideoData();
        assertEquals(0, db.getVideoData().size());
    }
}
