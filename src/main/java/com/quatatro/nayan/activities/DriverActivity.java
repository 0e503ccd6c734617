/*
 * Runs the main screen for a driver user: a toolbar with a navigation drawer, a two-tab pager, and
 * a record button. At start-up and from the sync menu item, it exports every row of the local
 * videodata table to a semicolon-separated CSV file in private storage and posts that file to a
 * server. When the upload succeeds, it deletes those rows and the CSV dumps. Drawer entries open
 * other screens; record, switch and logout also finish this activity after starting the next one.
 * The AppSession built in onCreate supplies the user id, name and first-run state used along these
 * paths.
 */
package com.quatatro.nayan.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;
import com.quatatro.nayan.adapters.DriverPagerAdapter;
import com.quatatro.nayan.background.RecordingService;
import com.quatatro.nayan.database.DB;
import com.quatatro.nayan.utils.AppUtils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Implements OnClickListener itself so that one onClick switch, keyed by view id, handles the
 * record button and every drawer entry.
 */
public class DriverActivity extends AppCompatActivity implements View.OnClickListener {

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private ViewPager vpMain;
    private TabLayout tabLayout;
    private ImageView ivRecord;
    private LinearLayout llTutorial, llSettings, llPayment, llStore, llTerms, llLogout, llSwitch;
    private TextView tvName;

    /**
     * One indeterminate dialog is reused for every upload; uploadFile shows it and either response
     * callback dismisses it.
     */
    private ProgressDialog pdLoading;
    /**
     * Path of the most recent CSV export, set just before that file is uploaded.
     */
    private String uploadCSVPath = "";
    private AppSession appSession;
    /**
     * Opened for each export in fetchFromDatabase and closed in its finally block; null until the
     * first export runs.
     */
    private SQLiteDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_driver);

        appSession = new AppSession(this);
        // Tags Crashlytics reports with the logged-in user's id.
        logUser(appSession.getUserId());
        pdLoading = new ProgressDialog(this);
        pdLoading.setMessage("Please wait....");
        pdLoading.setIndeterminate(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        vpMain = (ViewPager) findViewById(R.id.vpMain);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        ivRecord = (ImageView) findViewById(R.id.ivRecord);
        llTutorial = (LinearLayout) findViewById(R.id.llTutorial);
        llSettings = (LinearLayout) findViewById(R.id.llSettings);
        llPayment = (LinearLayout) findViewById(R.id.llPayment);
        llStore = (LinearLayout) findViewById(R.id.llStore);
        llTerms = (LinearLayout) findViewById(R.id.llTerms);
        llLogout = (LinearLayout) findViewById(R.id.llLogout);
        llSwitch = (LinearLayout) findViewById(R.id.llSwitch);
        tvName = (TextView) findViewById(R.id.tvName);

        tvName.setText(appSession.getUserName());

        setUpDrawer();

        setUpViewPager();

        ivRecord.setOnClickListener(this);
        llTutorial.setOnClickListener(this);
        llSettings.setOnClickListener(this);
        llPayment.setOnClickListener(this);
        llStore.setOnClickListener(this);
        llTerms.setOnClickListener(this);
        llLogout.setOnClickListener(this);
        llSwitch.setOnClickListener(this);

        // Posted rather than run inline, so the first sync runs on the main thread about 100 ms
        // after onCreate returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                syncOfflineRecords();
            }
        }, 100);

        // On the first launch, open the settings screen once
        if (appSession.isDriverFirstRun()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // performClick goes through onClick's llSettings branch, so the drawer closes
                    // and DriverSettingsActivity starts exactly as if the user had tapped
                    // Settings.
                    llSettings.performClick();
                    appSession.setDriverFirstRun();
                }
            }, 500);
        }

    }

    /**
     * Any exception from stopService is swallowed, so callers always go on to start the next
     * screen.
     */
    private void stopBackgroundService() {
        try {
            stopService(new Intent(this, RecordingService.class));
        } catch (Exception e) {
        }
    }

    private void setUpDrawer() {
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.setDrawerIndicatorEnabled(true);
        // syncState makes the toolbar's drawer indicator match the drawer's current open or closed
        // state.
        drawerToggle.syncState();
        toolbar.setTitle("TRAFFICEYE");
        setSupportActionBar(toolbar);
    }

    private void setUpViewPager() {
        DriverPagerAdapter pagerAdapter = new DriverPagerAdapter(getSupportFragmentManager());
        vpMain.setAdapter(pagerAdapter);
        // Keeps pages up to two positions from the current one alive, so both tabs' fragments stay
        // in memory while swiping.
        vpMain.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(vpMain);
        tabLayout.setTabTextColors(Color.WHITE, Color.WHITE);
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        // getTabAt(0) and getTabAt(1) require the adapter to supply at least two pages; with
        // fewer, the call returns null.
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_wallet);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_person);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_driver_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // home is the toolbar navigation icon. Both handled cases still fall through to super,
        // whose result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                drawerLayout.openDrawer(Gravity.LEFT, true);
                break;
            case R.id.menuSync:
                syncOfflineRecords();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when AppUtils reports the device offline. With stored records it hands off to
     * fetchFromDatabase; otherwise it toasts that nothing needs syncing.
     */
    private void syncOfflineRecords() {
        if (AppUtils.isOnline(this)) {
            DB db = new DB(this);
            // DB's video list serves only as a count here; the export rereads the table directly.
            if (db.getVideoData().size() > 0) {
                try {
                    fetchFromDatabase();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                AppUtils.showToast("No records to sync", this);
            }
        }
    }

    // Writes the stored video records to a CSV file in the app's private storage and uploads it
    private void fetchFromDatabase() throws Exception {


        // The timestamp, as month-day-year_hour_minute_second, makes each export's file name
        // unique to the second.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy_HH_mm_ss");
        String TimeStampDB = sdf.format(cal.getTime());


        try {

            // The _Police_ infix is what clearDumpDirectory matches when deleting, so every export
            // must keep it in its name.
            File myFile = new File(getFilesDir(), appSession.getUserId() + "_Police_" + TimeStampDB + ".csv");
            myFile.createNewFile();

            FileOutputStream fOut = new FileOutputStream(myFile);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            // Header row; every data row below follows the same five semicolon-separated columns.
            myOutWriter.append("lat;lon;postedBy;userType;videoFileName");
            myOutWriter.append("\n");

            // Opens the database file by name rather than through DB, reading the same videodata
            // table that DB counts.
            database = this.openOrCreateDatabase("vairdo" + ".db", SQLiteDatabase.OPEN_READWRITE, null);
            Cursor c;


            // No filter is applied, so one export holds every pending record.
            c = database.rawQuery("SELECT * FROM  videodata ", null);


            String lat;
            String lon;
            String postedBy;
            String videoFileName;


            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        lat = c.getString(c.getColumnIndex("lat"));
                        lon = c.getString(c.getColumnIndex("lon"));
                        postedBy = c.getString(c.getColumnIndex("postedBy"));
                        videoFileName = c.getString((c.getColumnIndex("videoFileName")));

                        // userType is always the literal Police. For example, a row with lat 12.5,
                        // lon 77.1, postedBy 42 and file a.mp4 becomes 12.5;77.1;42;Police;a.mp4.
                        myOutWriter.append(lat + ";" + lon + ";" + postedBy + ";" + "Police" + ";" + (videoFileName));
                        myOutWriter.append("\n");

                    }
                    while (c.moveToNext());
                }
                c.close();
                myOutWriter.close();
                fOut.close();
            }


            // The upload starts only after the writer has been closed above, so the posted file
            // contains every row that was written.
            uploadCSVPath = myFile.getPath();
            Log.e("PATH", uploadCSVPath);

            // Returns at once; the result arrives later in the response handler.
            uploadFile(uploadCSVPath);


        } catch (SQLiteException se) {
            // An SQLite open or query error ends the export here, before any upload.
            Log.e(getClass().getSimpleName(), "Could not create or Open the database");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether the export succeeded or failed.
            if (database != null)
                database.close();
        }
    }


    /**
     * Posts the CSV as a multipart field named file.
     */
    private void uploadFile(final String filePath) {

        RequestParams params = new RequestParams();
        try {
            params.put("file", new File(filePath));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        // Shown before the asynchronous post; both callbacks dismiss it.
        pdLoading.show();

        AsyncHttpClient client = new AsyncHttpClient();
        // The handler is bound to the main looper so its callbacks run on the UI thread, where
        // they touch the dialog, the toast and the menu.
        client.post("https://server.example:8443/VairdoServer/rest/service/uploadAppRecordingDump", params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                if (pdLoading.isShowing())
                    pdLoading.dismiss();

                AppUtils.showToast("Records synced successfully!", DriverActivity.this);
                DB db = new DB(DriverActivity.this);
                // Rows are deleted only after the server accepts the file, so records survive a
                // failed upload and are exported again on the next sync.
                db.removeAllVideoData();
                // Deletes every _Police_ CSV, including exports left behind by earlier failed
                // uploads.
                clearDumpDirectory();

                // Makes the activity rebuild its options menu through onCreateOptionsMenu.
                supportInvalidateOptionsMenu();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                // On failure only the dialog is dismissed: the rows and the CSV stay, and no
                // message is shown.
                if (pdLoading.isShowing())
                    pdLoading.dismiss();

            }


        });
    }


    // Deletes the exported CSV dump files from the app's private storage
    public void clearDumpDirectory() {

        // Matches by substring, so every file in the private files directory whose name contains
        // _Police_ is removed, whatever its user id or timestamp.
        File myDir = getFilesDir();
        if (myDir.isDirectory()) {
            String[] children = myDir.list();
            for (int i = 0; i < children.length; i++) {
                if (children[i].contains("_Police_")) {
                    new File(myDir, children[i]).delete();

                }
            }

        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivRecord:
                // Stops the background recorder first, then replaces this screen with
                // RecordingActivity.
                stopBackgroundService();
                Intent recordingIntent = new Intent(this, RecordingActivity.class);
                startActivity(recordingIntent);
                finish();
                break;

            case R.id.llSwitch:
                // Stores the new user type before restarting through SplashActivity, and finishes
                // this activity so Back does not return to it.
                appSession.setUserType("specialist");
                startActivity(new Intent(this, SplashActivity.class));
                finish();
                break;

            case R.id.llTutorial:
                drawerLayout.closeDrawer(Gravity.LEFT);
                showTutorial();
                break;
            case R.id.llSettings:
                drawerLayout.closeDrawer(Gravity.LEFT);
                startActivity(new Intent(this, DriverSettingsActivity.class));
                break;
            case R.id.llPayment:
                drawerLayout.closeDrawer(Gravity.LEFT);
                startActivity(new Intent(this, SubscriptionActivity.class));
                break;
            case R.id.llStore:
                drawerLayout.closeDrawer(Gravity.LEFT);
                openStore();
                break;
            case R.id.llTerms:
                drawerLayout.closeDrawer(Gravity.LEFT);
                startActivity(new Intent(this, TermsActivity.class));
                break;
            case R.id.llLogout:
                drawerLayout.closeDrawer(Gravity.LEFT);
                doLogout();
                break;
        }
    }

    private void showTutorial() {
        startActivity(new Intent(this, TutorialActivity.class));
    }

    private void doLogout() {
        // Clears all seven session fields and the user type, stops recording, then opens
        // LoginActivity and finishes this screen.
        appSession.setSession(null, null, null, null, null, null, null);
        appSession.setUserType(null);
        stopBackgroundService();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void logUser(String userId) {
        Crashlytics.setUserIdentifier(userId);
    }

    private void openStore() {
        startActivity(new Intent(this, StoreActivity.class));
    }

}
