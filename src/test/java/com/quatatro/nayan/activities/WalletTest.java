/*
 * Before each test, a new driver reports one violation through the service, and two challans and
 * an approved review are then posted for it. The tests check what the earnings screens show for
 * that violation. One walks the week's total, each day's feed through the arrows, and a
 * pull-to-refresh both online and offline. The other opens the violation's detail: its challans
 * and their offences, the map, and video playback from the server or from a stored encrypted copy
 * that plays only when it decrypts.
 */
package com.quatatro.nayan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quatatro.nayan.R;
import com.quatatro.nayan.Screens;
import com.quatatro.nayan.utils.Encrypted;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The driver's earnings: the week, a day's feed and one violation's detail, for a violation that
 * a specialist approved today with two challans (₹300 and ₹100, so the driver earns ₹24).
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    /**
     * "7" followed by at most six digits from nanoTime, so separate runs almost never share a
     * driver and totals from earlier runs stay out of this one.
     */
    private final String driver = "7" + System.nanoTime() % 1000000;
    private String violationId, clip;

    @Before
    public void reportAndReviewAViolation() throws Exception {
        Screens.signIn(driver, "driver", "Bengaluru").setDriverFirstRun();
        // The clip name carries the driver, the coordinates and nanoTime, so each run has its own
        // name. The same name is later expected in the playback URL and in the stored copy's file
        // name.
        clip = "pol-" + driver + "-lat-12.9716lon-77.5946dt-12-17-26ti-" + System.nanoTime() + ".mp4";
        Screens.post(Screens.SERVICE + "reportViolation", "lat", "12.9716", "lon", " 77.5946", "city", "Bengaluru", "location", "MG Road",
                "postedBy", driver, "videoFileName", clip, "userType", "Police");
        JSONArray day = Screens.reportedToday(driver);
        // The last entry in today's list is taken to be the violation reported above. Both
        // challans and the review below refer to it by this id.
        violationId = day.getJSONObject(day.length() - 1).getString("id");
        // Two challans for the same violation, at 300 and 100, so the detail screen later shows a
        // total of ₹ 400 with an incentive of ₹ 24.
        Screens.post(Screens.SERVICE + "submitChallan", "userId", "250", "violationID", violationId, "vehicleNo", "KA01AB1234",
                "challans", "1-2,38-2", "amount", "300", "captureTime", "1.5", "file1", "AA==", "file2", "AA==");
        Screens.post(Screens.SERVICE + "submitChallan", "userId", "250", "violationID", violationId, "vehicleNo", "KA01AB9999",
                "challans", "48-1", "amount", "100", "captureTime", "2.5", "file1", "AA==", "file2", "AA==");
        // The review with trash 0 and rating 4.0 gives the APPROVED status and the rating shown in
        // the feed.
        Screens.post(Screens.SERVICE + "submitVideo", "userId", "250", "violationID", violationId, "trash", "0", "rating", "4.0", "comment", "Clear");
    }

    /**
     * Formats a date as day, short month and year, taken at local midnight. This is the form the
     * details screen shows in tvDate and the form it takes as the "date" extra.
     */
    private static String shown(LocalDate date) {
        return new SimpleDateFormat("dd MMM, yyyy").format(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }

    /**
     * What the video popup that is showing plays.
     */
    private static String playing() {
        return shadowOf((android.widget.VideoView) ShadowDialog.getLatestDialog().findViewById(R.id.vvChallan)).getVideoURIString();
    }

    /**
     * Returns -1 while the feed has no adapter, so waiting for a value of at least 0 means a load
     * has finished, even when the day turns out to be empty.
     */
    private static int feedCount(UserWeeklyEarningDetailsActivity earnings) {
        ListView feed = earnings.findViewById(R.id.lvFeed);
        return feed.getAdapter() == null ? -1 : feed.getAdapter().getCount();
    }

    @Test
    public void theWeeksEarningsOpenEachDaysFeed() throws Exception {
        DriverActivity driver = Robolectric.buildActivity(DriverActivity.class).setup().get();
        ListView days = driver.findViewById(R.id.lvDays);
        // The week list fills asynchronously, so the test waits until all seven day rows exist.
        Screens.await(() -> days.getCount() == 7);
        assertEquals("This week : ₹ 24", Screens.text(driver, R.id.tvWeekTotal));
        LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        // ISO weekday values run from Monday 1 to Sunday 7, so subtracting 1 gives the row index
        // in a list that starts on Monday; Wednesday, for example, is index 2.
        int todayIndex = LocalDate.now().getDayOfWeek().getValue() - 1;
        assertTrue(Screens.texts(days.getAdapter().getView(todayIndex, null, days)).contains("₹ 24"));

        // Clicking the first row opens Monday's details, and the loop then steps forward one day
        // at a time.
        days.performItemClick(null, 0, 0);
        UserWeeklyEarningDetailsActivity earnings = Screens.open(shadowOf(driver).getNextStartedActivity());
        for (int i = 0; i < 7; i++) {
            assertEquals(shown(monday.plusDays(i)), Screens.text(earnings, R.id.tvDate));
            assertEquals("₹ " + (i == todayIndex ? 24 : 0), Screens.text(earnings, R.id.tvCumulativeEarning));
            // The previous arrow is hidden only on Monday and the next arrow only on Sunday. That
            // is why next is clicked just six times.
            assertEquals(i == 0 ? View.INVISIBLE : View.VISIBLE, earnings.findViewById(R.id.ivPreviousWeek).getVisibility());
            assertEquals(i == 6 ? View.INVISIBLE : View.VISIBLE, earnings.findViewById(R.id.ivNextWeek).getVisibility());
            Screens.await(() -> feedCount(earnings) >= 0);
            assertEquals(i == todayIndex ? 1 : 0, feedCount(earnings));
            if (i < 6) earnings.findViewById(R.id.ivNextWeek).performClick();
        }
        while (!Screens.text(earnings, R.id.tvDate).equals(shown(LocalDate.now()))) earnings.findViewById(R.id.ivPreviousWeek).performClick();

        SwipeRefreshLayout refresh = earnings.findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout keeps its listener in a private field, which is read through
        // reflection so a refresh can start without a swipe gesture. The feed's adapter is cleared
        // first, so the wait below sees a new load and not the list that was already there.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((ListView) earnings.findViewById(R.id.lvFeed)).setAdapter(null);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The spinner is on while the load runs and off once the list arrives.
        assertTrue(refresh.isRefreshing());
        Screens.await(() -> feedCount(earnings) == 1);
        assertFalse(refresh.isRefreshing());
        ListView feed = earnings.findViewById(R.id.lvFeed);
        String item = Screens.texts(feed.getAdapter().getView(0, null, feed));
        assertTrue(item, item.contains("Violation ID: " + violationId) && item.contains("Status: APPROVED")
                && item.contains("Earning Amount: ₹ 24") && item.contains("Rating: 4.0"));

        // Offline, the refresh shows why and stops its spinner.
        ConnectivityManager connectivity = (ConnectivityManager) earnings.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertEquals("Error fetching data, please check your internet connection", Screens.toast());
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void aViolationShowsItsChallansMapAndVideo() throws Exception {
        // Opens the details screen directly with today's date, position 0 and a single amount as
        // extras, without going through the week list.
        UserWeeklyEarningDetailsActivity earnings = Robolectric.buildActivity(UserWeeklyEarningDetailsActivity.class,
                new Intent().putExtra("date", shown(LocalDate.now())).putExtra("position", 0)
                        .putStringArrayListExtra("amounts", new ArrayList<>(List.of("24")))).setup().get();
        Screens.await(() -> feedCount(earnings) == 1);
        ListView feed = earnings.findViewById(R.id.lvFeed);
        feed.performItemClick(null, 0, 0);
        DailyEarningDetailVideoActivity detail = Screens.open(shadowOf(earnings).getNextStartedActivity());
        // The map fragment builds its view later, so the detail screen is read only after that
        // view exists.
        Screens.await(() -> detail.getSupportFragmentManager().findFragmentById(R.id.map).getView() != null);

        String shown = Screens.texts(detail.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Violation Instance # " + violationId) && shown.contains("Status: APPROVED") && shown.contains("Address: MG Road"));
        ViewGroup challans = detail.findViewById(R.id.llChallanDetailsForm);
        assertEquals(2, challans.getChildCount());
        // (?s) lets the pattern run across line breaks. The challan numbers are matched as any
        // digits, because the server assigns them.
        assertTrue(Screens.texts(challans).matches("(?s)Challan # \\d+\n₹ 300\nChallan # \\d+\n₹ 100\n"));
        assertEquals("₹ 400", Screens.text(detail, R.id.tvChallanTotalValue));
        assertEquals("₹ 24", Screens.text(detail, R.id.tvChallanIncentive));
        assertEquals("Driving Without Helmet, Driving against One Way, Stopping on pedestrian crossing", Screens.text(detail, R.id.tvDescriptionText));
        Fragment map = detail.getSupportFragmentManager().findFragmentById(R.id.map);
        assertEquals("[Violation Area] at 12.9716, 77.5946\nCamera 12.9716, 77.5946 zoom 17.0\nMy location shown", Screens.texts(map.getView()).trim());

        // Clicking the first challan opens a popup with its two offences; the first is priced at ₹
        // 200.
        challans.getChildAt(0).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ListView offences = popup.findViewById(R.id.lvChallans);
        assertEquals(2, offences.getAdapter().getCount());
        assertEquals("Driving Without Helmet\n₹ 200\n", Screens.texts(offences.getAdapter().getView(0, null, offences)));
        popup.dismiss();

        detail.findViewById(R.id.llPlayVideo).performClick();
        // With no stored copy, the video plays from the server address built from the clip name.
        assertEquals("https://backend.example:8443/videos/" + clip, playing());
        ShadowDialog.getLatestDialog().dismiss();

        // A stored copy that does not decrypt is passed over for the URL.
        File stored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "NAYAN/enc_" + clip);
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), "cut".getBytes());
        detail.findViewById(R.id.llPlayVideo).performClick();
        assertEquals("https://backend.example:8443/videos/" + clip, playing());
        ShadowDialog.getLatestDialog().dismiss();

        byte[] video = "recorded frames".getBytes();
        // A copy written through Encrypted does decrypt. The player then gets a local file path,
        // and that file holds the original bytes.
        Encrypted.write(video, stored);
        detail.findViewById(R.id.llPlayVideo).performClick();
        File played = new File(playing());
        assertEquals(new String(video), new String(Files.readAllBytes(played.toPath())));
        ShadowDialog.getLatestDialog().dismiss();
        // After the popup is dismissed the decrypted file is deleted. That happens later, so the
        // test waits for it.
        Screens.await(() -> !played.exists());
    }
}
