/*
 * Exercises RecordingActivity with a signed-in driver, simulated storage, GPS and a proximity
 * sensor. The tests cover starting with and without a GPS provider, the transparency and camera
 * toggles, the loop that costs mana, captures triggered by double tap, volume key and ENTER, the
 * hand-off to RecordingService, and the scheduled upload task. Saved captures are observed through
 * getVideoData and through Screens.reportedToday for the driver. Triggered captures are followed
 * by advancing the main looper's clock, most often by seven seconds. signInWithStorage runs before
 * each test, so every test starts signed in with a 6 GB allocation.
 */
package com.quatatro.nayan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;
import com.quatatro.nayan.Screens;
import com.quatatro.nayan.background.GCMUploadService;
import com.quatatro.nayan.background.RecordingService;
import com.quatatro.nayan.database.DB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * Varies between runs, so reports fetched for this id are unlikely to include clips from
     * earlier runs.
     */
    private final String driver = "8" + System.nanoTime() % 1000000;
    private AppSession session;
    private LocationManager locations;

    @Before
    public void signInWithStorage() {
        session = Screens.signIn(driver, "driver", "Bengaluru");
        // 32 GB of storage with 8 GB available, so a 6 GB allocation.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 32768 * 256, 8192 * 256, 8192 * 256);
        Context context = RuntimeEnvironment.getApplication();
        locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Registering a proximity sensor gives proximity() a default sensor to send events
        // through.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
    }

    /**
     * Returns the resource id the image's drawable was created from, so shown icons can be
     * compared with R.drawable ids.
     */
    private static int drawable(View image) {
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /**
     * Each call builds a new activity through its whole setup lifecycle; earlier instances stay
     * alive.
     */
    private static RecordingActivity open() {
        return Robolectric.buildActivity(RecordingActivity.class).setup().get();
    }

    /**
     * Sets a last known GPS location stamped with the current time; its coordinates later appear
     * in the clip name and in the reported address.
     */
    private void fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(12.9716);
        location.setLongitude(77.5946);
        location.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void startsWithAndWithoutAGpsProviderAndSchedulesTheUpload() {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        RecordingActivity recording = open();
        // With GPS off the screen asks for it, and the negative button finishes the screen once
        // queued main looper work has run.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enable GPS", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recording.isFinishing());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        recording = open();
        // With GPS on no new dialog appears, and the screen schedules the upload task as a service
        // start tagged gcm_upload_service.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        Intent task = shadowOf(recording.getApplication()).getNextStartedService();
        assertEquals(GCMUploadService.class.getName(), task.getComponent().getClassName());
        assertEquals("gcm_upload_service", task.getStringExtra("tag"));
    }

    @Test
    public void transparencyHidesThePreviewAndTheCameraSwitchReopensTheScreen() {
        RecordingActivity recording = open();
        ToggleButton transparency = recording.findViewById(R.id.tbTransparency);
        transparency.performClick();
        assertTrue(session.getTransparency());
        // Transparency narrows the preview to one pixel and clears the root's background; the
        // setting is kept in the session, so a new screen opens already transparent.
        assertEquals(1, recording.findViewById(R.id.svVideo).getLayoutParams().width);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) recording.findViewById(R.id.flRoot).getBackground()).getColor());
        RecordingActivity again = open();
        assertTrue(((ToggleButton) again.findViewById(R.id.tbTransparency)).isChecked());
        assertEquals(1, again.findViewById(R.id.svVideo).getLayoutParams().width);
        transparency.performClick();
        // Turning it off restores a width of -1, the MATCH_PARENT value, and a black background.
        assertEquals(-1, recording.findViewById(R.id.svVideo).getLayoutParams().width);
        assertEquals(Color.BLACK, ((ColorDrawable) recording.findViewById(R.id.flRoot).getBackground()).getColor());

        // The icon is ic_camera_front before the switch and ic_camera_rear on the screen reopened
        // after it; the switch stores FRONTCAM and restarts the activity.
        assertEquals(R.drawable.ic_camera_front, drawable(recording.findViewById(R.id.ivCamera)));
        recording.findViewById(R.id.ivCamera).performClick();
        assertEquals("FRONTCAM", session.getCameraType());
        assertEquals(RecordingActivity.class, Screens.next(recording));
        assertTrue(recording.isFinishing());
        assertEquals(R.drawable.ic_camera_rear, drawable(open().findViewById(R.id.ivCamera)));
    }

    @Test
    public void theLoopCostsManaAndACaptureWithoutAFixIsRolledBack() {
        ActivityController<RecordingActivity> screen = Robolectric.buildActivity(RecordingActivity.class).setup();
        RecordingActivity recording = screen.get();
        // Opening the screen credits 10 mana asynchronously, so the test waits for it before
        // setting its own amounts.
        Screens.await(() -> session.getMana() == 10);
        session.setMana(5);
        ImageView loop = recording.findViewById(R.id.ivLoop);
        // The loop costs 10: with 5 it is refused and keeps its icon, while with 30 it starts,
        // leaves 20 and shows ic_cancel.
        loop.performClick();
        assertEquals("Not enough mana", Screens.toast());
        assertEquals(R.drawable.ic_loop, drawable(loop));

        session.setMana(30);
        loop.performClick();
        assertEquals(20, session.getMana());
        assertEquals(R.drawable.ic_cancel, drawable(loop));
        assertEquals("Recording started!", Screens.toast());
        assertEquals(View.VISIBLE, recording.findViewById(R.id.viewAlert).getVisibility());
        // Seven seconds later the capture still has no location, so it is dropped with a toast and
        // the alert view hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals("Wait till GPS is set!", Screens.toast());
        assertEquals(View.GONE, recording.findViewById(R.id.viewAlert).getVisibility());
        // Leaving the screen switches the loop off, and no clip is saved later.
        screen.pause();
        assertEquals(R.drawable.ic_loop, drawable(loop));
        // Pausing switches the loop off but does not return the mana spent on it.
        assertEquals(20, session.getMana());
        fix();
        screen.resume();
        // Even seventeen seconds after resuming with a location, getVideoData is empty, so the
        // pause left nothing queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
        assertTrue(new DB(recording).getVideoData().isEmpty());
    }

    /**
     * Sends two taps at (100, 100) that share one down time, with events at 0, 60, 120 and 180 ms,
     * close enough together to count as a double tap.
     */
    private static void doubleTap(View view) {
        long time = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 60 * i, actions[i], 100, 100, 0));
        }
    }

    /**
     * Delivers one proximity reading to every registered listener; 0 means something covers the
     * sensor.
     */
    private static void proximity(float distance) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY), new float[]{distance}).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
    }

    @Test
    public void aDoubleTapRecordsUnlessThePhoneIsAgainstTheBody() {
        RecordingActivity recording = open();
        View camera = recording.findViewById(R.id.flCapture);
        // A far reading lets the double tap start a capture.
        proximity(8);
        doubleTap(camera);
        assertEquals("Recording started!", Screens.toast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals("Wait till GPS is set!", Screens.toast());

        // A near reading makes the next double tap do nothing: no toast is added and the alert
        // view stays hidden.
        proximity(0);
        int toasts = ShadowToast.shownToastCount();
        doubleTap(camera);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(View.GONE, recording.findViewById(R.id.viewAlert).getVisibility());
        // The ignored tap leaves the clicker working.
        recording.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("Recording started!", Screens.toast());
    }

    /**
     * Stands in for the host, which makes the preview's surface when the screen shows.
     */
    private static void surface(SurfaceView preview) {
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(preview.getHolder());
    }

    @Test
    public void aTriggerSavesTheClipsRowAndReportsItWithItsAddress() throws Exception {
        fix();
        // An allocation of 10 is too small for a clip, so the volume-up clicker press is refused.
        session.setDriverAllocatedStorage(10);
        ActivityController<RecordingActivity> screen = Robolectric.buildActivity(RecordingActivity.class).setup();
        RecordingActivity recording = screen.get();
        DB db = new DB(recording);
        // A clicker press refused for storage leaves no trigger behind.
        recording.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(Screens.toast().startsWith("Allocated storage full"));
        session.setDriverAllocatedStorage(2000);
        // Leaving while the capture waits drops it; back on the screen, the next tap records.
        doubleTap(recording.findViewById(R.id.flCapture));
        assertEquals("Recording started!", Screens.toast());
        screen.pause();
        // While paused, the waiting capture saves nothing, even after seven seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(db.getVideoData().isEmpty());
        screen.resume();
        // The preview surface is created before this capture, which is then saved as a row.
        surface(recording.findViewById(R.id.svVideo));
        doubleTap(recording.findViewById(R.id.flCapture));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // The row's file name holds the driver id, the coordinates, and the capture's date and
        // time in two-digit fields.
        String clip = db.getVideoData().get(0).getAsString("videoFileName");
        assertTrue(clip, clip.matches("pol-" + driver + "-lat-12.9716lon-77.5946dt-\\d\\d-\\d\\d-\\d\\dti-\\d\\d-\\d\\d-\\d\\d\\.mp4"));
        // The row disappears once the clip is uploaded, and the server's report for the driver
        // then lists the clip with a nearby address.
        Screens.await(() -> db.getVideoData().isEmpty());
        String day = Screens.reportedToday(driver).toString();
        assertTrue(day, day.contains(clip) && day.contains("Near 12.9716, 77.5946, Bengaluru"));
    }

    @Test
    public void leavingHandsOffToTheServiceWhichCreditsManaOnReturn() {
        fix();
        RecordingActivity recording = open();
        surface(recording.findViewById(R.id.svVideo));
        // Waits for the opening mana credit so the loop click can be paid for.
        Screens.await(() -> session.getMana() == 10);
        // Back while a loop clip is pending switches the loop off, and the clip is still saved.
        recording.findViewById(R.id.ivLoop).performClick();
        ShadowSettings.setCanDrawOverlays(true);
        recording.onBackPressed();
        // The first back press only warns while a loop capture is pending, and the second does not
        // finish the screen either.
        assertEquals("Please wait for recording to finish", Screens.toast());
        recording.onBackPressed();
        assertFalse(recording.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(1, new DB(recording).getVideoData().size());

        // The driver allows drawing over other apps; the settings screen answers no result.
        ShadowSettings.setCanDrawOverlays(false);
        // With drawing over other apps denied, the service button requests the permission through
        // an activity started for result.
        recording.findViewById(R.id.ivService).performClick();
        Intent settings = shadowOf(recording).getNextStartedActivityForResult().intent;
        ShadowSettings.setCanDrawOverlays(true);
        // A cancelled result is still accepted once the permission holds: the screen finishes and
        // starts RecordingService.
        shadowOf(recording).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(recording.isFinishing());
        // The loop below skips earlier service starts, such as the upload task, until it reaches
        // RecordingService's start intent.
        Intent started;
        while (!(started = shadowOf(recording.getApplication()).getNextStartedService()).getComponent().getClassName().equals(RecordingService.class.getName())) ;
        RecordingService service = Robolectric.buildService(RecordingService.class, started).create().get();
        WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        View button = null;
        // Finds the floating button among the views the service added to the window manager, by
        // its content description.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if ("Back to recording".contentEquals(String.valueOf(view.getContentDescription()))) button = view;
        }

        // Leaving stores the driver's destroy time in the session, within five seconds of now.
        long left = session.getDriverDestroyTime();
        assertTrue(System.currentTimeMillis() - left < 5000);
        // The driver comes back ten minutes later.
        service.getSharedPreferences("nayan_specialist_sp", Context.MODE_PRIVATE).edit().putLong("driver_destroy_time", left - 600000).commit();
        // Tapping the floating button reopens RecordingActivity and stops the service.
        button.performClick();
        assertEquals(RecordingActivity.class, Screens.classOf(shadowOf(service).getNextStartedActivity()));
        assertTrue(shadowOf(service).isStoppedBySelf());
        open();
        // The reopened screen credits mana for the time away, bringing the balance to 60.
        Screens.await(() -> session.getMana() == 60);
    }

    @Test
    public void theUploadTaskSendsEachClipAndFreesItsSpace() throws Exception {
        // The name follows the same pattern as captured clips and carries this test's driver id.
        File clip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "NAYAN/pol-" + driver + "-lat-12.9716lon-77.5946dt-12-17-26ti-10-00-00.mp4");
        clip.getParentFile().mkdirs();
        byte[] video = "frames of the clip".getBytes();
        Files.write(clip.toPath(), video);
        RecordingActivity recording = open();
        Intent task = shadowOf(recording.getApplication()).getNextStartedService();
        // Runs the upload service directly with the scheduled task's intent.
        Robolectric.buildService(GCMUploadService.class, task).create().startCommand(0, 1);
        // After the clip is uploaded its file is deleted, which frees its space.
        Screens.await(() -> !clip.exists());
        String day = Screens.reportedToday(driver).toString();
        assertTrue(day, day.contains(clip.getName()));
    }

    @Test
    public void aLongEnterPressRecordsOneVideoWithItsRow() {
        RecordingActivity recording = open();
        KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        // A long ENTER press opens FullRecordingActivity; without a location it shows a toast and
        // returns to RecordingActivity.
        recording.onKeyLongPress(KeyEvent.KEYCODE_ENTER, enter);
        FullRecordingActivity full = Screens.open(shadowOf(recording).getNextStartedActivity());
        assertEquals("Wait till GPS is set!", Screens.toast());
        assertEquals(RecordingActivity.class, Screens.next(full));

        fix();
        full = Robolectric.buildActivity(FullRecordingActivity.class).setup().get();
        surface(full.findViewById(R.id.svPreview));
        assertEquals("Recording… long-press ENTER or press back to stop", Screens.text(full, R.id.tvStatus));
        // A short ENTER press is consumed without stopping; the long press that follows stops the
        // recording, saves the video and returns.
        assertTrue(full.onKeyDown(KeyEvent.KEYCODE_ENTER, enter));
        full.onKeyLongPress(KeyEvent.KEYCODE_ENTER, enter);
        assertEquals("Recording saved", Screens.toast());
        assertEquals(RecordingActivity.class, Screens.next(full));
        // The saved row holds the location's latitude and longitude as strings, and the driver id
        // as its poster.
        android.content.ContentValues row = new DB(full).getVideoData().get(0);
        assertEquals("12.9716", row.getAsString("lat"));
        assertEquals("77.5946", row.getAsString("lon"));
        assertEquals(driver, row.getAsString("postedBy"));
        assertTrue(row.getAsString("videoFileName"), row.getAsString("videoFileName").matches("pol-" + driver + "-lat-12.9716lon-77.5946dt-\\d\\d-\\d\\d-\\d\\dti-\\d\\d-\\d\\d-\\d\\d\\.mp4"));
    }
}
