/*
 * Checks the vehicle-number pattern on accepted and refused plates, the session-time text built
 * from a base time and idle time, and both the storage pair from a shadowed StatFs and the byte
 * size of a nested folder.
 */
package com.quatatro.nayan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Pair;

import com.quatatro.nayan.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void theVehicleNumberPatternTakesIndianPlatesOnly() {
        for (String plate : new String[]{"KA01AB1234", "DL3C1234", "MH12ABC1234", "TN091234"}) {
            assertTrue(plate, AppConstants.VEHICLE_NUMBER_PATTERN.matcher(plate).matches());
        }
        // The refused plates cover a bad character, one digit too many, a one-letter state code, a
        // three-digit district, four series letters, lower case and the empty string.
        for (String plate : new String[]{"KA01AB123*", "KA01AB12345", "K01AB1234", "KA123AB1234", "KA01ABCD1234", "ka01ab1234", ""}) {
            assertFalse(plate, AppConstants.VEHICLE_NUMBER_PATTERN.matcher(plate).matches());
        }
    }

    @Test
    public void sessionTimeAddsTheBaseAndLeavesOutIdleTime() {
        // With the start 90 s back, a base of 3600000 ms and 30000 ms idle, 3600 + 90 - 30 = 3660
        // s gives 01:01:00; with no base or idle, 90 s gives 00:01:30.
        App.getInstance().setStartTime(System.currentTimeMillis() - 90000);
        assertEquals("01:01:00", AppUtils.getSessionTime("3600000", 30000, RuntimeEnvironment.getApplication()));
        assertEquals("00:01:30", AppUtils.getSessionTime("0", 0, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void storageIsReportedInWholeMegabytesAndTheVideoFolderInBytes() throws Exception {
        // With 4096-byte shadow blocks, 256 blocks make one megabyte, so the 100 extra blocks (400
        // KB) are dropped by whole-megabyte rounding; available comes first in the pair, total
        // second.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 32768 * 256 + 100, 8192 * 256 + 100, 8192 * 256 + 100);
        Pair<String, String> storage = AppUtils.getStorageDetails();
        assertEquals("8192", storage.first);
        assertEquals("32768", storage.second);

        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "NAYAN");
        // A folder that does not exist yet counts as 0; afterwards the 1000-byte file and the
        // 234-byte file in the subfolder add up to 1234.
        assertEquals(0, AppUtils.getvideoFolderSize(folder));
        new File(folder, "old").mkdirs();
        Files.write(new File(folder, "a.mp4").toPath(), new byte[1000]);
        Files.write(new File(folder, "old/b.mp4").toPath(), new byte[234]);
        assertEquals(1234, AppUtils.getvideoFolderSize(folder));
    }
}
