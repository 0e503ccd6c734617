/*
 * Drives MainActivity, the specialist's screen. The tests cover downloading and playing the next
 * video, cropping vehicle and plate images, typing plates, choosing offences, saving and reloading
 * captures, submitting or trashing a video, the stats popup, the idle and tutorial overlays, and
 * the background download task. Static helpers repeat user steps in order: review() signs in and
 * plays, cropVehicleAndPlate and captureVehicle take a capture up to offence selection, and
 * submitTwice saves it. The video surface and crop results are supplied by hand, and server
 * outcomes are read back through Screens.reportedToday. Asynchronous steps are either awaited or
 * advanced on the main looper's clock.
 */
package com.quatatro.nayan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatatro.nayan.App;
import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.quatatro.nayan.Screens;
import com.quatatro.nayan.background.GCMDownloadService;
import com.quatatro.nayan.models.Challan;
import com.quatatro.nayan.models.Violations;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

/**
 * The specialist's review screen, on a landscape tablet, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ReviewTest {

    /**
     * Varies between runs, so counts the server keeps for this id are unlikely to carry over from
     * earlier runs.
     */
    final String specialist = "6" + System.nanoTime() % 1000000;
    AppSession session;
    ActivityController<MainActivity> screen;

    /**
     * Opens the review screen for a specialist of city and waits until the next video plays; the
     * test stands in for the host, which makes the video surface available.
     */
    MainActivity review(String city) {
        session = Screens.signIn(specialist, "specialist", city);
        // The tutorial test leaves this call out, and it is the only test that sees the tutorial.
        session.setSpecialistFirstRun();
        // Sets the start time that the stats popup adds session time from.
        App.getInstance().setStartTime(System.currentTimeMillis());
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        return play(screen.get());
    }

    static MainActivity play(MainActivity main) {
        // Declares video.mp4 in the files folder as a 100000 ms video that is ready at once, so
        // the media player shadow can play it; the seek bar's maximum follows this duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main.getFileStreamPath("video.mp4").getPath()), new ShadowMediaPlayer.MediaInfo(100000, 0));
        TextureView texture = main.findViewById(R.id.textureVideo);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        // Calls the surface listener by hand, which starts playback.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        // Playback shows the controls, but when no video is left only the refresh icon appears, so
        // either one ends the wait.
        Screens.await(() -> Screens.shown(main, R.id.llControls) || Screens.shown(main, R.id.ivRefresh));
        return main;
    }

    /**
     * Crops with the crop screen that main opened and hands its result back.
     */
    static Intent crop(MainActivity main) {
        // Taking the pending request also removes it from the shadow's queue, so the next call
        // sees the next crop request.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Screens.open(request);
        Screens.withText(crop.getWindow().getDecorView(), "Crop").performClick();
        // Hands the crop screen's result code and intent back to main, as if the crop screen had
        // returned.
        shadowOf(main).receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        return request;
    }

    static void key(MainActivity main, int code) throws Exception {
        // Reaches the keyboard's listener by reflection, so a key can be pressed without touch
        // events on the keyboard view.
        Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        listener.setAccessible(true);
        ((KeyboardView.OnKeyboardActionListener) listener.invoke(main.findViewById(R.id.keyboard_view))).onKey(code, null);
    }

    static void tapTag(MainActivity main, int position) {
        ((ViewGroup) main.findViewById(R.id.tagContainerLayout)).getChildAt(position).performClick();
    }

    /**
     * Taps the first tag and types text on the plate keyboard, one key per character.
     */
    static void typePlate(MainActivity main, String text) throws Exception {
        tapTag(main, 0);
        // Digit and letter key codes are consecutive, so 'K' maps to KEYCODE_A + 10 and '4' to
        // KEYCODE_0 + 4; only digits and capital letters are handled.
        for (char c : text.toCharArray()) key(main, Character.isDigit(c) ? KeyEvent.KEYCODE_0 + c - '0' : KeyEvent.KEYCODE_A + c - 'A');
    }

    static String plate(MainActivity main) {
        // Each plate character sits in its own tag; the tags' texts come joined with newlines,
        // which are dropped here.
        return Screens.texts(main.findViewById(R.id.tagContainerLayout)).replace("\n", "");
    }

    /**
     * Captures the shown frame, crops the vehicle and, as recognition finds no plate, crops the
     * plate by hand, which leaves the screen at plate entry.
     */
    static void cropVehicleAndPlate(MainActivity main) {
        main.findViewById(R.id.ivCapture).performClick();
        crop(main);
        main.findViewById(R.id.ivDone).performClick();
        // Plate recognition runs before the plate crop opens, so the test waits for the next crop
        // request.
        Screens.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        crop(main);
        main.findViewById(R.id.ivDone).performClick();
    }

    /**
     * A whole capture up to offence selection, with plate typed.
     */
    static void captureVehicle(MainActivity main, String plate) throws Exception {
        cropVehicleAndPlate(main);
        typePlate(main, plate);
        main.findViewById(R.id.ivDone).performClick();
    }

    /**
     * A user's tap, and the moment until the next one.
     */
    static void tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Lets 20 ms of queued work run, so the tap's effects show before the next step.
        idle(Duration.ofMillis(20));
    }

    static void idle(Duration duration) {
        // Advances the main looper's clock by duration and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void theNextVideoIsDownloadedPlayedSteppedAndTimed() {
        MainActivity main = review("Bengaluru");
        // Once the download is done the progress bar hides, and the video is stored as video.mp4
        // in the files folder.
        assertFalse(Screens.shown(main, R.id.sbDownloadProgress));
        assertEquals(6385, new File(main.getFilesDir(), "video.mp4").length());
        assertTrue(Screens.shown(main, R.id.ivCapture) && Screens.shown(main, R.id.ivContinue));
        SeekBar bar = main.findViewById(R.id.sbMedia);
        assertEquals(100000, bar.getMax());

        // After 10.5 s of play the label shows whole seconds only, as 00:10.
        idle(Duration.ofMillis(10500));
        assertEquals("00:10", Screens.text(main, R.id.tvTime));
        // Tapping the video pauses it, so the bar stays put for the next five seconds.
        main.findViewById(R.id.textureVideo).performClick();
        idle(Duration.ofMillis(20));
        int paused = bar.getProgress();
        idle(Duration.ofSeconds(5));
        assertEquals(paused, bar.getProgress());
        for (int step : new int[]{R.id.ivForward2, R.id.ivForward1}) tap(main, step);
        // forward2 steps 165 ms and forward1 33 ms; two backward2 taps and one backward1 then give
        // paused + 198 − 330 − 33 = paused − 165.
        assertEquals(paused + 165 + 33, bar.getProgress());
        for (int step : new int[]{R.id.ivBackward2, R.id.ivBackward2, R.id.ivBackward1}) tap(main, step);
        assertEquals(paused - 165, bar.getProgress());

        // Fifteen steps of the seek bar's key increment, a twentieth of the video each, as a
        // user's seek; the label carries seconds into minutes.
        for (int i = 0; i < 15; i++) bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(Duration.ofMillis(20));
        int seconds = bar.getProgress() / 1000;
        assertEquals(paused - 165 + 75000, bar.getProgress());
        assertEquals(String.format("%02d:%02d", seconds / 60, seconds % 60), Screens.text(main, R.id.tvTime));
        assertTrue(Screens.text(main, R.id.tvTime).startsWith("01:"));
        // Tapping again resumes playback, and two seconds of play move the bar by about 2000 ms,
        // within 20.
        main.findViewById(R.id.textureVideo).performClick();
        idle(Duration.ofSeconds(2));
        assertEquals(paused - 165 + 77000, bar.getProgress(), 20);
    }

    @Test
    public void aCapturedFrameIsCroppedToTheVehicleThenThePlateByHand() {
        MainActivity main = review("Bengaluru");
        main.findViewById(R.id.ivCapture).performClick();
        Intent request = crop(main);
        // The vehicle crop is requested with an aspect X of 10.
        assertEquals(10, request.getIntExtra("CROP_IMAGE_EXTRA_ASPECT_X", 0));
        assertEquals("CAPTURE VEHICLE", Screens.text(main, R.id.tvLeftTitle));
        // After the vehicle crop, the vehicle image and the left drawer are both shown.
        assertTrue(Screens.shown(main, R.id.ivVehicle) && Screens.shown(main, R.id.left_drawer));
        main.findViewById(R.id.ivDone).performClick();
        Screens.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // Recognition finds no plate, so a toast asks for a manual crop and a second crop request
        // opens.
        assertEquals("Couldn't detect number plate, please try manually", Screens.toast());
        request = crop(main);
        // The vehicle crop is 666x800 (10:12 of the 1280x800 frame); the plate box is 90% of its
        // width, a third of that high, centred.
        assertEquals(new Rect(33, 300, 632, 499), request.getParcelableExtra("CROP_IMAGE_EXTRA_RECT"));
        assertEquals("CAPTURE PLATE", Screens.text(main, R.id.tvLeftTitle));
        assertTrue(Screens.shown(main, R.id.ivNumberPlate));
        // At the plate stage the plate image replaces the vehicle image.
        assertFalse(Screens.shown(main, R.id.ivVehicle));
    }

    @Test
    public void thePlateIsTypedOnItsKeyboardAndCheckedBeforeMovingOn() throws Exception {
        MainActivity main = review("Bengaluru");
        cropVehicleAndPlate(main);
        assertEquals("ENTER REGISTRATION PLATE", Screens.text(main, R.id.tvLeftTitle));
        // Plate entry starts with ten placeholder tags, which Done rejects as invalid.
        assertEquals("**********", plate(main));
        main.findViewById(R.id.ivDone).performClick();
        assertEquals("Invalid registration number", Screens.toast());

        for (int i = 0; i < 10; i++) {
            // Each tap on the first tag opens the keyboard, and DEL removes that tag; ten rounds
            // empty the plate.
            tapTag(main, 0);
            assertTrue(Screens.shown(main, R.id.keyboard_view));
            key(main, KeyEvent.KEYCODE_DEL);
        }
        assertEquals("", plate(main));
        main.findViewById(R.id.ivDone).performClick();
        assertEquals("Number plate cannot be empty", Screens.toast());
        // Adding tags stops at ten: the eleventh add shows a toast, and the plate is back to ten
        // placeholders.
        for (int i = 0; i < 11; i++) main.findViewById(R.id.ivAddTag).performClick();
        assertEquals("Number cannot be of more than 10 characters", Screens.toast());
        assertEquals("**********", plate(main));

        typePlate(main, "KA01AB1234");
        assertEquals("KA01AB1234", plate(main));
        // After the tenth typed character the keyboard is hidden, and Done moves on to the offence
        // drawer.
        assertFalse(Screens.shown(main, R.id.keyboard_view));
        main.findViewById(R.id.ivDone).performClick();
        assertTrue(Screens.shown(main, R.id.right_drawer) && Screens.shown(main, R.id.tvSubmit));
        assertFalse(Screens.shown(main, R.id.flNumberPlateContainer));
    }

    /**
     * Reads the subtotal line, shaped as "Subtotal N items : ₹amount".
     */
    static String subtotal(MainActivity main) {
        return Screens.text(main, R.id.tvChallanValue);
    }

    @Test
    public void offencesComeFromTheMappedListAndTheSuperButtons() throws Exception {
        MainActivity main = review("Bengaluru");
        captureVehicle(main, "KA01AB1234");
        ExpandableListView list = main.findViewById(R.id.elvViolations);
        ExpandableListAdapter offences = list.getExpandableListAdapter();
        Violations mapped = new Violations(true, "1,2,3,5,6");
        // Builds the expected count for each group from the mapping 1,2,3,5,6; the mapping leaves
        // out 4, so the fourth group is expected to be empty.
        int[] counts = {mapped.driving.size(), mapped.dangerousDriving.size(), mapped.motorVehicle.size(), 0, mapped.dangerousCommercial.size(), mapped.parking.size()};
        for (int group = 0; group < 6; group++) assertEquals(counts[group], offences.getChildrenCount(group));

        // The list's row and the super button select the same challan, so it is counted once.
        View helmet = offences.getChildView(1, 0, false, null, list);
        assertEquals("Driving Without Helmet", ((TextView) helmet.findViewById(R.id.tvTitle)).getText());
        // Selecting the helmet row gives one item at ₹200.
        helmet.performClick();
        assertEquals("Subtotal 1 items : ₹200", subtotal(main));
        main.findViewById(R.id.ivSuperButton2).performClick();
        // A selected super button is dimmed to alpha 0.2.
        assertEquals(0.2f, main.findViewById(R.id.ivSuperButton2).getAlpha(), 0);
        assertEquals("Subtotal 1 items : ₹200", subtotal(main));
        // Super button 3 is the pedestrian crossing and the stop line.
        main.findViewById(R.id.ivSuperButton3).performClick();
        // Its two challans add ₹200 in all, for 3 items and ₹400; a second tap removes them again.
        assertEquals("Subtotal 3 items : ₹400", subtotal(main));
        main.findViewById(R.id.ivSuperButton3).performClick();
        assertEquals("Subtotal 1 items : ₹200", subtotal(main));

        ((EditText) main.findViewById(R.id.etViolationFilter)).setText("HELMET");
        // The filter ignores case: every row left mentions helmet in its description, and at least
        // one helmet row remains.
        assertTrue(offences.getChildrenCount(1) > 0);
        for (int group = 0; group < 6; group++) {
            for (int child = 0; child < offences.getChildrenCount(group); child++) {
                assertTrue(((Challan) offences.getChild(group, child)).description.toLowerCase().contains("helmet"));
            }
        }
        main.findViewById(R.id.ivClearViolationFilter).performClick();
        // Clearing the filter restores the first group's full count.
        assertEquals(counts[0], offences.getChildrenCount(0));

        ListView selected = main.findViewById(R.id.lvSelectedChallans);
        // Lets the selected list lay out its rows before one of them is touched.
        idle(Duration.ofMillis(50));
        View row = selected.getChildAt(0);
        long time = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        // Swipes the first selected row sideways across 80% of its width, in two moves over 300
        // ms.
        selected.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        selected.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 10 + row.getWidth() * 0.4f, y, 0));
        selected.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_MOVE, 10 + row.getWidth() * 0.8f, y, 0));
        selected.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, 10 + row.getWidth() * 0.8f, y, 0));
        idle(Duration.ofMillis(500));
        // The swipe removes the challan: the subtotal drops to zero, and the list row is no longer
        // selected.
        assertEquals("Subtotal 0 items : ₹0", subtotal(main));
        assertFalse(((Challan) offences.getChild(1, 0)).isSelected);
    }

    /**
     * Saves the capture with submit's double tap; the user then takes a few seconds, which also
     * lets submit's two-second window close.
     */
    static void submitTwice(MainActivity main) {
        main.findViewById(R.id.tvSubmit).performClick();
        // The first tap only arms submit; the second tap, inside its window, saves.
        assertEquals("Tap again to submit", Screens.toast());
        main.findViewById(R.id.tvSubmit).performClick();
        main.onUserInteraction();
        idle(Duration.ofSeconds(3));
    }

    @Test
    public void capturesAreSavedListedLoadedAndEdited() throws Exception {
        MainActivity main = review("Bengaluru");
        captureVehicle(main, "KA01AB1234");
        main.findViewById(R.id.ivSuperButton2).performClick();
        submitTwice(main);
        // Saving closes both drawers.
        assertFalse(Screens.shown(main, R.id.left_drawer) || Screens.shown(main, R.id.right_drawer));

        captureVehicle(main, "KA02CD5678");
        ViewGroup previous = main.findViewById(R.id.llPreviousChallans);
        // The second capture lists the first one, at ₹200, among previous captures, and copying
        // takes over its challans.
        assertEquals("₹200\n", Screens.texts(previous));
        main.findViewById(R.id.tvCopyPreviousChallans).performClick();
        assertEquals("Subtotal 1 items : ₹200", subtotal(main));
        main.findViewById(R.id.ivSuperButton4).performClick();
        assertEquals("Subtotal 2 items : ₹300", subtotal(main));

        // Loading the first capture saves this one, then shows the first's plate and offences.
        ((ViewGroup) previous.getChildAt(0)).getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(20));
        assertEquals("KA01AB1234", plate(main));
        assertEquals("Subtotal 1 items : ₹200", subtotal(main));
        // The super buttons show the loaded capture's state: button 2 is dimmed and button 4 is
        // not.
        assertEquals(0.2f, main.findViewById(R.id.ivSuperButton2).getAlpha(), 0);
        assertEquals(1f, main.findViewById(R.id.ivSuperButton4).getAlpha(), 0);
        // The previous list now shows the other capture, at ₹300.
        assertEquals("₹300\n", Screens.texts(previous));
        main.findViewById(R.id.ivSuperButton10).performClick();
        submitTwice(main);

        // Continue opens a popup listing both saved captures, each now at ₹300, and its second
        // entry loads that capture.
        main.findViewById(R.id.ivContinue).performClick();
        assertTrue(Screens.shown(main, R.id.flChallansPopup));
        ViewGroup popup = main.findViewById(R.id.llChallansPopup);
        assertEquals("₹300\n₹300\n", Screens.texts(popup));
        ((ViewGroup) popup.getChildAt(0)).getChildAt(1).performClick();
        assertFalse(Screens.shown(main, R.id.flChallansPopup));
        assertEquals("KA02CD5678", plate(main));
        assertEquals("Subtotal 2 items : ₹300", subtotal(main));
    }

    /**
     * Uploads a clip in the city of lat, lon so that this test has its own video to review.
     */
    static String clipIn(String lat, String lon) throws Exception {
        String driver = "5" + System.nanoTime() % 1000000;
        Screens.uploadClip(driver, lat, lon);
        return driver;
    }

    static JSONObject reported(String driver) throws Exception {
        // Takes the first violation reported today for driver.
        return Screens.reportedToday(driver).getJSONObject(0);
    }

    @Test
    public void submittingSendsEachCapturesChallansThenTheVideoAndLoadsTheNext() throws Exception {
        // The clip is placed in Chennai and the specialist signs in for Chennai, so this clip is
        // the one played.
        String driver = clipIn("13.0827", "80.2707");
        MainActivity main = review("Chennai");
        captureVehicle(main, "TN09AB1234");
        main.findViewById(R.id.ivSuperButton2).performClick();
        main.findViewById(R.id.ivSuperButton4).performClick();
        submitTwice(main);
        captureVehicle(main, "TN09CD5678");
        main.findViewById(R.id.ivSuperButton14).performClick();
        submitTwice(main);

        main.findViewById(R.id.ivSubmit).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.rbVideo)).setRating(4);
        ((EditText) rate.findViewById(R.id.etComment)).setText("Clear plates");
        // Without the second capture's plate photo the server refuses its challan and takes the
        // first; the wait ends, and OK again sends only the refused one.
        File[] crops = main.getCacheDir().listFiles((folder, name) -> name.startsWith("cropped_"));
        // The last cropped_ file by name is taken as the second capture's plate crop and moved
        // aside until the first attempt ends.
        Arrays.sort(crops);
        File plate = crops[crops.length - 1], kept = new File(plate.getPath() + ".kept");
        assertTrue(plate.renameTo(kept));
        rate.findViewById(R.id.tvOK).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The first attempt is over when the loading dialog has closed and App's challanCount
        // shows an accepted challan.
        Screens.await(() -> !loading.isShowing() && (int) ReflectionHelpers.getField(App.getInstance(), "challanCount") > 0);
        assertEquals("Vehicle and plate photos are needed", Screens.toast());
        assertTrue(kept.renameTo(plate));
        rate.findViewById(R.id.tvOK).performClick();
        // Finishing the screen marks the whole submission as done.
        Screens.await(main::isFinishing);
        assertEquals("Video submitted", Screens.toast());

        JSONObject violation = reported(driver);
        assertEquals("APPROVED", violation.getString("violationStatus"));
        assertEquals("4.0", violation.getString("rating"));
        assertEquals("Clear plates", violation.getString("adminComment"));
        JSONArray challans = violation.getJSONArray("challanDetails");
        assertEquals(2, challans.length());
        // The two challans total ₹1300, and the earning is 6% of that: (int) (1300 × 0.06f) = 78.
        int total = challans.getJSONObject(0).getInt("echallanTotal") + challans.getJSONObject(1).getInt("echallanTotal");
        assertEquals(1300, total);
        assertEquals(String.valueOf((int) (1300 * 0.06f)), violation.getString("earningAmount"));

        Intent next = shadowOf(main).getNextStartedActivity();
        // The next screen opens as a later instance; with no video left, it shows only the refresh
        // icon.
        assertFalse(next.getBooleanExtra("isFirstInstance", true));
        MainActivity nextScreen = play(Screens.open(next));
        assertEquals("No videos left to review", Screens.toast());
        assertTrue(Screens.shown(nextScreen, R.id.ivRefresh));
    }

    @Test
    public void trashingAVideoNeedsAReason() throws Exception {
        String driver = clipIn("22.5726", "88.3639");
        MainActivity main = review("Kolkata");
        main.findViewById(R.id.ivTrash).performClick();
        Dialog reasons = ShadowDialog.getLatestDialog();
        reasons.findViewById(R.id.tvOK).performClick();
        // OK is refused while no reason is chosen.
        assertEquals("Please select atleast one comment", Screens.toast());
        Screens.withText(reasons.getWindow().getDecorView(), "Blurry video").performClick();
        Screens.withText(reasons.getWindow().getDecorView(), "Too dark").performClick();
        reasons.findViewById(R.id.tvOK).performClick();
        Screens.await(main::isFinishing);
        JSONObject violation = reported(driver);
        assertEquals("REJECTED", violation.getString("violationStatus"));
        // The chosen reasons are sent joined by commas.
        assertEquals("Blurry video,Too dark", violation.getString("adminComment"));
    }

    static int seconds(String time) {
        // Parses "HH:MM:SS" into seconds; for example, "01:02:03" gives 3723.
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }

    @Test
    public void theStatsPopupIsFilledFromTheServer() throws Exception {
        // This session began three seconds ago and has since paused once; earlier in it: a reviewed
        // video with two challans; earlier today: a session of up to half an hour.
        long start = System.currentTimeMillis() - 3000;
        String id = reported(clipIn("28.6139", "77.2090")).getString("id");
        // Records a challan and an approved video for this specialist directly on the server, as
        // work done earlier in the session.
        Screens.post(Screens.SERVICE + "submitChallan", "userId", specialist, "violationID", id, "vehicleNo", "DL3C1234", "challans", "1-2,38-2", "amount", "300", "captureTime", "1.0", "file1", "AA==", "file2", "AA==");
        Screens.post(Screens.SERVICE + "submitVideo", "userId", specialist, "violationID", id, "trash", "0", "rating", "5.0", "comment", "OK");
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // out is the session start to the second, and in is half an hour earlier, moved to
        // midnight if it falls on the previous day, so both stay within today.
        LocalDateTime out = LocalDateTime.ofInstant(Instant.ofEpochMilli(start), ZoneId.systemDefault()).withNano(0), in = out.minusMinutes(30);
        if (in.toLocalDate().isBefore(out.toLocalDate())) in = out.toLocalDate().atStartOfDay();
        // Posts two sessions: the earlier one ending at out, and the current one running from out
        // until now.
        Screens.post(Screens.SERVICE + "logSpecialistSession", "sessions", specialist + "&LOG-IN&" + in.format(format) + "," + specialist + "&LOG-OUT&" + out.format(format)
                + "," + specialist + "&LOG-IN&" + out.format(format) + "," + specialist + "&LOG-OUT&" + LocalDateTime.now().format(format));

        MainActivity main = review("Bengaluru");
        // Puts the start back to the posted time, three seconds ago, after review() had set it to
        // now.
        App.getInstance().setStartTime(start);
        main.findViewById(R.id.ivInfo).performClick();
        Screens.await(() -> Screens.shown(main, R.id.flSessionDetails));
        String now = Screens.text(main, R.id.tvDetails1);
        assertTrue(now, now.matches("(?s)Instance ID: \\d+\n\nDate: 12-01-26\n\nTime: 10-15-00\n\nLocation: MG Road, Bengaluru\n"));
        String session = Screens.text(main, R.id.tvDetails2), today = Screens.text(main, R.id.tvDetails3);
        assertTrue(session, session.matches("Session: \\d\\d:\\d\\d:\\d\\d \\| Videos: 1 \\| Challans: 2"));
        assertTrue(today, today.matches("Time: \\d\\d:\\d\\d:\\d\\d \\| Videos: 1 \\| Challans: 2"));
        // The app adds the time since the start, so the server counts only what came before it.
        int shown = seconds(today.substring(6, 14)), earlier = (int) Duration.between(in, out).getSeconds();
        assertTrue(today, shown >= earlier && shown <= earlier + (System.currentTimeMillis() - start) / 1000);
        assertEquals("Total", Screens.text(main, R.id.tvTitle5));
        // Tapping the popup closes it.
        main.findViewById(R.id.flSessionDetails).performClick();
        assertFalse(Screens.shown(main, R.id.flSessionDetails));
    }

    @Test
    public void switchingRoleAndLoggingOutFromTheStatsPopup() {
        MainActivity main = review("Bengaluru");
        main.findViewById(R.id.ivInfo).performClick();
        Screens.await(() -> Screens.shown(main, R.id.flSessionDetails));
        // Switch stores the driver role, appends a LOG-OUT entry and restarts through
        // SplashActivity.
        main.findViewById(R.id.tvSwitch).performClick();
        assertEquals("driver", session.getUserType());
        assertEquals(SplashActivity.class, Screens.next(main));
        assertTrue(session.getUserSessionDetails().matches(".*,\\d+&LOG-OUT&[-\\d :]+"));
        screen.pause().stop().destroy();

        MainActivity again = review("Bengaluru");
        again.findViewById(R.id.ivInfo).performClick();
        Screens.await(() -> Screens.shown(again, R.id.flSessionDetails));
        // Logout clears the stored user id and role and goes to login.
        again.findViewById(R.id.tvLogout).performClick();
        assertEquals(null, session.getUserId());
        assertEquals(null, session.getUserType());
        assertEquals(LoginActivity.class, Screens.next(again));
    }

    @Test
    public void idlingPausesBehindAnOverlayUntilResumedAndTheSessionReachesTheServer() {
        MainActivity main = review("Bengaluru");
        // Opening the screen logs one LOG-IN entry for this specialist.
        assertTrue(session.getUserSessionDetails(), session.getUserSessionDetails().matches(specialist + "&LOG-IN&[-\\d :]+"));
        // After 21 s without interaction the logout overlay appears, the video time stops, and a
        // LOG-OUT entry is appended.
        idle(Duration.ofSeconds(21));
        assertTrue(Screens.shown(main, R.id.llLogout));
        String time = Screens.text(main, R.id.tvTime);
        idle(Duration.ofSeconds(5));
        assertEquals(time, Screens.text(main, R.id.tvTime));
        assertTrue(session.getUserSessionDetails().matches("[^,]+,\\d+&LOG-OUT&[-\\d :]+"));

        // Resume hides the overlay and appends a new LOG-IN entry.
        main.findViewById(R.id.tvResume).performClick();
        assertFalse(Screens.shown(main, R.id.llLogout));
        assertTrue(session.getUserSessionDetails().matches("[^,]+,[^,]+,\\d+&LOG-IN&[-\\d :]+"));
        screen.pause().stop().destroy();
        // Destroying the screen sends the session log, after which the stored details are cleared.
        Screens.await(() -> session.getUserSessionDetails() == null);
    }

    @Test
    public void theTutorialShowsOnlyOnTheFirstRun() {
        // Unlike review(), this skips setSpecialistFirstRun, so the session counts as a first run.
        session = Screens.signIn(specialist, "specialist", "Bengaluru");
        App.getInstance().setStartTime(System.currentTimeMillis());
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = play(screen.get());
        // At 1.1 s the tutorial shows its first panel, the first-run flag is cleared, and playback
        // stays paused while the tutorial shows.
        idle(Duration.ofMillis(1100));
        assertTrue(Screens.shown(main, R.id.flTutorialLayer1) && Screens.shown(main, R.id.flTutorial1));
        assertFalse(session.isSpecialistFirstRun());
        String time = Screens.text(main, R.id.tvTime);
        idle(Duration.ofSeconds(2));
        assertEquals(time, Screens.text(main, R.id.tvTime));
        int[] panels = {R.id.flTutorial1, R.id.flTutorial2, R.id.flTutorial3};
        // Each tap on the second layer moves to the next panel; after the third, both layers hide
        // and playback resumes.
        for (int panel : panels) {
            assertTrue(Screens.shown(main, panel));
            main.findViewById(R.id.flTutorialLayer2).performClick();
        }
        assertFalse(Screens.shown(main, R.id.flTutorialLayer1) || Screens.shown(main, R.id.flTutorialLayer2));
        idle(Duration.ofSeconds(2));
        assertFalse(time.equals(Screens.text(main, R.id.tvTime)));

        screen.pause().stop().destroy();
        // A second screen in the same session shows no tutorial.
        MainActivity again = play(Robolectric.buildActivity(MainActivity.class).setup().get());
        idle(Duration.ofMillis(1100));
        assertFalse(Screens.shown(again, R.id.flTutorialLayer1));
    }

    @Test
    public void theDownloadTaskScheduledAtStartFillsThePeekImages() throws Exception {
        // A fresh install: Glide and its disk cache, process-wide singletons, start anew.
        for (Field singleton : new Field[]{Glide.class.getDeclaredField("glide"), DiskLruCacheWrapper.class.getDeclaredField("wrapper")}) {
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        session = Screens.signIn(specialist, "specialist", "Bengaluru");
        // The offence mapping here is 6, parking only, so the download task has only parking
        // images to fetch.
        session.setSession(specialist, "Parking reviewer", "Bengaluru", "6", "parking@example.com", "", "");
        session.setSpecialistFirstRun();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the screen schedules GCMDownloadService as a service start tagged
        // gcm_download_service.
        Intent task = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(GCMDownloadService.class.getName(), task.getComponent().getClassName());
        assertEquals("gcm_download_service", task.getStringExtra("tag"));

        // Runs the task directly and waits until the service stops itself.
        ServiceController<GCMDownloadService> download = Robolectric.buildService(GCMDownloadService.class, task).create().startCommand(0, 1);
        Screens.await(() -> shadowOf(download.get()).isStoppedBySelf());
        int parking = new Violations(true, "6").parking.size();
        // Glide's disk cache then holds one file per parking offence, not counting journal files.
        File[] cached = new File(main.getCacheDir(), "image_manager_disk_cache").listFiles((folder, name) -> !name.startsWith("journal"));
        assertEquals(parking, cached.length);

        ExpandableListView list = main.findViewById(R.id.elvViolations);
        // Group 5 is parking; a long press on its first row shows a peek image in the content
        // view, whose drawable then arrives.
        View row = list.getExpandableListAdapter().getChildView(5, 0, false, null, list);
        row.performLongClick();
        ImageView peek = main.findViewById(android.R.id.content).findViewById(R.id.ivChallan);
        assertTrue(peek.isShown());
        Screens.await(() -> peek.getDrawable() != null);
    }
}
