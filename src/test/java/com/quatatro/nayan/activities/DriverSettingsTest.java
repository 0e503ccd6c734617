/*
 * Checks DriverSettingsActivity against simulated external storage: the labels and seek bar it
 * derives from the free space, how seek bar moves are written to AppSession, and how the upload
 * network choice is stored and shown again on a new screen.
 */
package com.quatatro.nayan.activities;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.support.v7.widget.AppCompatSeekBar;
import android.widget.RadioGroup;

import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;
import com.quatatro.nayan.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DriverSettingsTest {

    @Test
    public void allocationStaysWithinItsBoundsAndTheUploadNetworkIsStored() {
        AppSession session = Screens.signIn("119", "driver", "Bengaluru");
        // 32 GB of storage, 8 GB of it available; blocks are 4 KB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 32768 * 256, 8192 * 256, 8192 * 256);
        DriverSettingsActivity settings = Robolectric.buildActivity(DriverSettingsActivity.class).setup().get();
        assertEquals("Available Storage : 8.00 GB / 32.00 GB", Screens.text(settings, R.id.tvStorage));
        // With 8 GB free, the default allocation is 6 GB, which the bar shows as 6144 out of a
        // maximum of 8192 MB.
        assertEquals("Allocated Storage : 6.00 GB", Screens.text(settings, R.id.tvAllocatedStorage));
        AppCompatSeekBar bar = settings.findViewById(R.id.sbAllocatedStorage);
        assertEquals(8192, bar.getMax());
        assertEquals(6144, bar.getProgress());

        // A move to 150 is stored as 200, so the allocation has a 200 MB floor; amounts under a
        // gigabyte are labelled in MB, larger ones in GB with two decimals.
        bar.setProgress(150);
        assertEquals(200, session.getDriverAllocatedStorage());
        assertEquals("Allocated Storage : 200 MB", Screens.text(settings, R.id.tvAllocatedStorage));
        bar.setProgress(2048);
        assertEquals(2048, session.getDriverAllocatedStorage());
        assertEquals("Allocated Storage : 2.00 GB", Screens.text(settings, R.id.tvAllocatedStorage));

        RadioGroup network = settings.findViewById(R.id.rgUploadType);
        assertEquals(R.id.rb2, network.getCheckedRadioButtonId());
        settings.findViewById(R.id.rb1).performClick();
        assertEquals(1, session.getUploadNetworkType());
        settings.findViewById(R.id.rb2).performClick();
        assertEquals(2, session.getUploadNetworkType());
        settings.findViewById(R.id.rb1).performClick();
        // A freshly built screen shows rb1 checked, so the last choice is kept across screens.
        assertEquals(R.id.rb1, ((RadioGroup) Robolectric.buildActivity(DriverSettingsActivity.class).setup().get().findViewById(R.id.rgUploadType)).getCheckedRadioButtonId());
    }
}
