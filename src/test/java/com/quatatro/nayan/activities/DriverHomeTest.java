/*
 * Exercises the driver home screen under Robolectric: drawer entries, tabs, the record button,
 * role switch and logout, the first-run jump to settings, and the upload of stored offline
 * records. The later tests check that upload against the backend through the Screens network
 * helpers.
 */
package com.quatatro.nayan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;

import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;
import com.quatatro.nayan.Screens;
import com.quatatro.nayan.background.RecordingService;
import com.quatatro.nayan.database.DB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DriverHomeTest {

    private AppSession session;

    @Before
    public void signIn() {
        // Every test starts signed in as driver 115 in Bengaluru.
        session = Screens.signIn("115", "driver", "Bengaluru");
    }

    private DriverActivity open() {
        // Called before building, unlike in theFirstLaunchOpensSettingsOnce, which leaves this
        // call out and sees settings open.
        session.setDriverFirstRun();
        return Robolectric.buildActivity(DriverActivity.class).setup().get();
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndTheTabsShowWalletAndProfile() {
        DriverActivity driver = open();
        int[] entries = {R.id.llTutorial, R.id.llSettings, R.id.llPayment, R.id.llStore, R.id.llTerms};
        Class<?>[] screens = {TutorialActivity.class, DriverSettingsActivity.class, SubscriptionActivity.class, StoreActivity.class, TermsActivity.class};
        for (int i = 0; i < entries.length; i++) {
            driver.findViewById(entries[i]).performClick();
            // Screens.next takes the started intent off Robolectric's queue, so each check sees
            // only the screen its own click opened.
            assertEquals(screens[i], Screens.next(driver));
        }
        TabLayout tabs = driver.findViewById(R.id.tabLayout);
        assertEquals("WALLET", tabs.getTabAt(0).getText());
        assertEquals("PROFILE", tabs.getTabAt(1).getText());
        ListView days = driver.findViewById(R.id.lvDays);
        // The week's days fill in later, so await runs the main looper until all seven rows are
        // there.
        Screens.await(() -> days.getCount() == 7);
        assertEquals("This week : ₹ 0", Screens.text(driver, R.id.tvWeekTotal));
        // The profile lines are the name, email, phone and address that signIn stored, read from
        // the name view's parent.
        assertEquals("User 115\nuser115@example.com\n98000115\nRoad 115\n", Screens.texts((View) driver.findViewById(R.id.tvProfileName).getParent()));

        driver.findViewById(R.id.ivRecord).performClick();
        assertEquals(RecordingActivity.class, Screens.next(driver));
        // Recording hands over to RecordingActivity: the service is stopped and the home screen
        // finishes.
        assertEquals(RecordingService.class.getName(), shadowOf(driver.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(driver.isFinishing());
    }

    @Test
    public void theFirstLaunchOpensSettingsOnce() {
        DriverActivity driver = Robolectric.buildActivity(DriverActivity.class).setup().get();
        // A second of looper time lets delayed work run before the started screen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(DriverSettingsActivity.class, Screens.next(driver));
        assertFalse(session.isDriverFirstRun());
    }

    @Test
    public void tutorialOpensAndCloses() {
        DriverActivity driver = open();
        driver.findViewById(R.id.llTutorial).performClick();
        TutorialActivity tutorial = Screens.open(shadowOf(driver).getNextStartedActivity());
        assertTrue(Screens.texts(tutorial.getWindow().getDecorView()).contains("Double tap the camera view"));
        tutorial.findViewById(R.id.btnClose).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void switchingRoleAndLoggingOutFromTheDrawer() {
        DriverActivity driver = open();
        driver.findViewById(R.id.llSwitch).performClick();
        // Switching role turns the driver into a specialist and restarts from the splash screen.
        assertEquals("specialist", session.getUserType());
        assertEquals(SplashActivity.class, Screens.next(driver));
        assertTrue(driver.isFinishing());

        driver = open();
        driver.findViewById(R.id.llLogout).performClick();
        // Logout clears the session fields and also stops the recording service.
        assertNull(session.getUserId());
        assertNull(session.getEmail());
        assertNull(session.getUserType());
        assertEquals(LoginActivity.class, Screens.next(driver));
        assertEquals(RecordingService.class.getName(), shadowOf(driver.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    private static File[] dumps(Context context) {
        // Dump files are recognised only by _Police_ in their name inside the files folder.
        return context.getFilesDir().listFiles((folder, name) -> name.contains("_Police_"));
    }

    @Test
    public void offlineRecordsAreSentAsACsvAndClearedOnSuccess() throws Exception {
        // The nanoTime suffix makes the clip name unique, so the later server check can only match
        // this run's record.
        String clip = "pol-115-lat-13.0827lon-80.2707dt-12-17-26ti-" + System.nanoTime() + ".mp4";
        DB db = new DB(Robolectric.buildActivity(SplashActivity.class).get());
        // These coordinates are what the server's answer must turn into the Chennai checked below.
        db.addVideoData("13.0827", "80.2707", "", "", "115", clip);
        DriverActivity driver = open();
        Screens.await(() -> "Records synced successfully!".equals(Screens.toast()));
        // After the success toast, both the local table and the dump files must be empty.
        assertEquals(0, db.getVideoData().size());
        assertEquals(0, dumps(driver).length);
        String day = Screens.reportedToday("115").toString();
        assertTrue(day, day.contains(clip) && day.contains("Chennai"));
    }

    @Test
    public void recordsStayWhenOfflineOrWhenTheServerRefusesThem() {
        // This activity is only created, not set up; it serves as a context for the database and
        // the connectivity service.
        DriverActivity splash = Robolectric.buildActivity(DriverActivity.class).get();
        DB db = new DB(splash);
        db.addVideoData("unknown", "80.2707", "", "", "115", "pol-115-broken.mp4");
        ConnectivityManager connectivity = (ConnectivityManager) splash.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, opening the home screen must show neither a dialog nor a toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        DriverActivity driver = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(Screens.toast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        open();
        // Waits until a dialog has appeared and then been dismissed.
        Screens.await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, db.getVideoData().size());
        // The refused record stays in the table, and its dump file remains.
        assertEquals(1, dumps(driver).length);
    }
}
