/*
 * Runs one specialist's review of a violation video. It fetches the next video from the server,
 * plays it on a zoomable texture, and lets the user capture a frame, crop the vehicle and its
 * plate, type the plate as ten character tags and pick offences from an expandable list or a grid
 * of shortcut buttons. The integer processStep drives the flow: 0 while watching, 1 while the
 * captured frame is cropped and confirmed, 2 while the plate is cropped by hand, 3 while the plate
 * characters are edited and 4 while offences are chosen in the drawers. Each finished frame is
 * kept as a PreviousChallan, and on final submit every frame still holding challan ids is posted.
 * After the last one succeeds, the video itself is reported and the activity restarts itself for
 * the next video. An idle countdown pauses playback and shows a resume overlay, and log-in and
 * log-out entries are stored in the session and sent from onDestroy.
 */
package com.quatatro.nayan.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRatingBar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.cjj.SnailBar;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.quatatro.nayan.App;
import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;
import com.quatatro.nayan.adapters.SelectedChallansAdapter;
import com.quatatro.nayan.adapters.ViolationsAdapter;
import com.quatatro.nayan.background.GCMDownloadService;
import com.quatatro.nayan.interfaces.OnChallanSelectedListener;
import com.quatatro.nayan.models.Challan;
import com.quatatro.nayan.models.PreviousChallan;
import com.quatatro.nayan.models.Violations;
import com.quatatro.nayan.utils.AppConstants;
import com.quatatro.nayan.utils.AppUtils;
import com.quatatro.nayan.utils.SwipeDismissListViewTouchListener;
import com.quatatro.nayan.views.ZoomableTextureView;
import com.quatatro.nayan.webservice.ServiceResponse;
import com.quatatro.nayan.webservice.VolleySingleton;
import com.theartofdev.edmodo.cropper.CropImage;

import info.gargy.floatingkeyboardview.FloatingKeyboardView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.protyposis.android.mediaplayer.FileSource;
import net.protyposis.android.mediaplayer.MediaPlayer;
import net.protyposis.android.mediaplayer.MediaSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the texture listener to learn when the video surface exists, the click listener for
 * most controls, and OnChallanSelectedListener so the violations adapter can report each selection
 * change back through onChallanSelected.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener, View.OnClickListener, OnChallanSelectedListener {

    private ZoomableTextureView textureVideo;
    /**
     * The visibility of these drawers and overlays marks the current step. flShadow sits behind
     * the drawers, and at step 4 a tap on it hides them again.
     */
    private FrameLayout leftDrawer, rightDrawer, flShadow, flNumberPlateContainer, flSessionDetails, flChallansPopup, flTutorialLayer1, flTutorialLayer2, flTutorial1, flTutorial2, flTutorial3;
    private ImageView ivCapture, ivSubmit, ivContinue, ivVehicle, ivNumberPlate, ivDone, ivCancel, ivMap, ivClearViolationFilter, ivRefresh, ivInfo, ivBackward1, ivBackward2, ivForward1, ivForward2, ivTrash, ivAddTag;
    /**
     * Eighteen shortcut buttons, each toggling one or two fixed challan ids. Their pressed state
     * is kept only in each view's alpha, never in a field.
     */
    private ImageView ivSuperButton1, ivSuperButton2, ivSuperButton3, ivSuperButton4, ivSuperButton5, ivSuperButton6, ivSuperButton7, ivSuperButton8, ivSuperButton9, ivSuperButton10, ivSuperButton11,
            ivSuperButton12, ivSuperButton13, ivSuperButton14, ivSuperButton15, ivSuperButton16, ivSuperButton17, ivSuperButton18;
    private TextView tvLeftTitle, tvSubmit, tvChallansTitle, tvChallanValue, tvOtherChallansTitle, tvCopyPreviousChallans, tvResume, tvTime;
    private LinearLayout llActionButtons, llControls, llMainButtonsLeft, llMainButtonsRight, llPreviousChallans, llChallansPopup, llSuperButtonsContainer;
    private ExpandableListView elvViolations;
    private ListView lvSelectedChallans;
    private SnailBar sbDownloadProgress;
    private EditText etViolationFilter;
    /**
     * previousChallansOnClickListener loads a thumbnail's frame after a save prompt, while
     * challansPopupOnClickListener loads it directly from the full-screen popup.
     */
    private View.OnClickListener superButtonsOnClickListener, previousChallansOnClickListener, challansPopupOnClickListener;

    /**
     * selectedChallans is the very list the selected-challans adapter wraps. selectedChallansCopy
     * is a snapshot taken each time a frame is saved and is reused by the copy-previous action.
     */
    private ArrayList<Challan> selectedChallans, selectedChallansCopy;
    /**
     * Holds whichever dialog was shown last, so the idle timer and the submit and trash dialog
     * buttons can dismiss it.
     */
    private AlertDialog alertDialog;
    private ProgressDialog pdLoading;
    private Handler handler;
    /**
     * The runnable that refreshes the seek bar and time label; handler is what it re-posts itself
     * on.
     */
    private Runnable runnable;
    private SeekBar sbMedia;

    private Violations violations;
    private ViolationsAdapter violationsAdapter;
    private SelectedChallansAdapter selectedChallansAdapter;

    /**
     * Wraps the texture's SurfaceTexture. A new one is made on each availability and handed to the
     * player.
     */
    private Surface surfaceVideo;
    /**
     * originalUri is the captured full video frame, vehicleUri the user's vehicle crop of it, and
     * numberPlateUri the plate crop, made either by hand or from recognition coordinates.
     */
    private Uri originalUri, vehicleUri, numberPlateUri;
    private MediaPlayer mediaPlayer;
    /**
     * violationID comes from the server response and is sent with every challan, video and details
     * request. The other four are cut out of the video file name by fetchLatLng.
     */
    private String violationID, lat, lng, date, time, unsavedSessions;
    /**
     * Id of the PreviousChallan being edited. saveChallanDetails looks this id up in
     * previousChallans and appends a new entry when none matches, and a fresh capture resets it to
     * 0.
     */
    private long loadedFrameID = 0;
    /**
     * Playback position in milliseconds, saved when the texture is destroyed and restored by
     * restartMediaPlayer.
     */
    private int mediaPosition;
    /**
     * Frames saved for the current video. The list starts empty in each activity instance, and the
     * activity restarts itself after each video.
     */
    private ArrayList<PreviousChallan> previousChallans;
    /**
     * The two pressed-once flags arm a double-tap confirmation that lapses after two seconds.
     * videoDownloaded lets a re-created surface replay the local file instead of fetching another
     * video.
     */
    private boolean submitPressedOnce = false, backPressedOnce = false, videoDownloaded  = false;
    private int processStep = 0;
    /**
     * Counters for the batch submit: the first is counted before any request is sent, the second
     * rises on each success, and equality triggers submitVideo.
     */
    private int challansToBeSubmitted = 0, challansSubmitted = 0;
    private LinearLayout llLogout;
    private AppSession appSession;

    private CountDownTimer countDownTimer;
    /**
     * timerInteractionAllowed turns true only after the first successful download, so user touches
     * do not start the idle countdown before a video is playing.
     */
    private boolean timerInteractionAllowed = false, isTimerRunning = false;
    /**
     * True while the user drags the seek bar, so the periodic updater does not pull the thumb back
     * to the playback position.
     */
    boolean seeking = false;
    /**
     * pauseTimeStart is when the idle overlay appeared. pauseTime adds up every idle span in
     * milliseconds and is passed to AppUtils.getSessionTime.
     */
    private long pauseTimeStart = 0, pauseTime = 0;

    TagContainerLayout tagContainerLayout;
    /**
     * Index of the plate tag that keyboard input will replace, or -1 when no tag is targeted.
     */
    private int tagClickPosition = -1;
    private FloatingKeyboardView keyboardView;
    /**
     * When true, each typed character moves the cursor to the next tag until the last one. When
     * false, one character closes the keyboard. It is set false when recognition starts and true
     * when recognition fails or the user cancels at step 3.
     */
    private boolean continuousNumberPlateInputAllowed = false;

    /**
     * rating and videoComment are sent only with a normal, non-trash video submission. The comment
     * stays "OK" unless the user typed one.
     */
    private float rating = 0;
    private String videoComment = "OK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        // The session must exist before any setup below reads the user id or the offence mapping
        // from it.
        appSession = new AppSession(this);
        logUser(appSession.getUserId());

        textureVideo = (ZoomableTextureView) findViewById(R.id.textureVideo);
        leftDrawer = (FrameLayout) findViewById(R.id.left_drawer);
        rightDrawer = (FrameLayout) findViewById(R.id.right_drawer);
        flShadow = (FrameLayout) findViewById(R.id.flShadow);

        flNumberPlateContainer = (FrameLayout) findViewById(R.id.flNumberPlateContainer);
        ivCapture = (ImageView) findViewById(R.id.ivCapture);
        ivSubmit = (ImageView) findViewById(R.id.ivSubmit);
        ivContinue = (ImageView) findViewById(R.id.ivContinue);
        ivVehicle = (ImageView) findViewById(R.id.ivVehicle);
        ivNumberPlate = (ImageView) findViewById(R.id.ivNumberPlate);
        ivDone = (ImageView) findViewById(R.id.ivDone);
        ivCancel = (ImageView) findViewById(R.id.ivCancel);
        ivMap = (ImageView) findViewById(R.id.ivMap);
        tvLeftTitle = (TextView) findViewById(R.id.tvLeftTitle);
        tvSubmit = (TextView) findViewById(R.id.tvSubmit);
        tvChallansTitle = (TextView) findViewById(R.id.tvChallansTitle);
        tvOtherChallansTitle = (TextView) findViewById(R.id.tvOtherChallansTitle);
        tvChallanValue = (TextView) findViewById(R.id.tvChallanValue);
        tvCopyPreviousChallans = (TextView) findViewById(R.id.tvCopyPreviousChallans);
        elvViolations = (ExpandableListView) findViewById(R.id.elvViolations);
        lvSelectedChallans = (ListView) findViewById(R.id.lvSelectedChallans);
        llActionButtons = (LinearLayout) findViewById(R.id.llActionButtons);
        llMainButtonsLeft = (LinearLayout) findViewById(R.id.llMainButtonsLeft);
        llMainButtonsRight = (LinearLayout) findViewById(R.id.llMainButtonsRight);
        llPreviousChallans = (LinearLayout) findViewById(R.id.llPreviousChallans);
        etViolationFilter = (EditText) findViewById(R.id.etViolationFilter);
        sbDownloadProgress = (SnailBar) findViewById(R.id.sbDownloadProgress);
        llLogout = (LinearLayout) findViewById(R.id.llLogout);
        tvResume = (TextView) findViewById(R.id.tvResume);
        tvTime = (TextView) findViewById(R.id.tvTime);
        sbMedia = (SeekBar) findViewById(R.id.sbMedia);
        ivBackward1 = (ImageView) findViewById(R.id.ivBackward1);
        ivBackward2 = (ImageView) findViewById(R.id.ivBackward2);
        ivForward1 = (ImageView) findViewById(R.id.ivForward1);
        ivForward2 = (ImageView) findViewById(R.id.ivForward2);
        llControls = (LinearLayout) findViewById(R.id.llControls);
        ivInfo = (ImageView) findViewById(R.id.ivInfo);
        ivClearViolationFilter = (ImageView) findViewById(R.id.ivClearViolationFilter);
        ivRefresh = (ImageView) findViewById(R.id.ivRefresh);
        flSessionDetails = (FrameLayout) findViewById(R.id.flSessionDetails);
        flChallansPopup = (FrameLayout) findViewById(R.id.flChallansPopup);
        llChallansPopup = (LinearLayout) findViewById(R.id.llChallansPopup);
        ivTrash = (ImageView) findViewById(R.id.ivTrash);
        llSuperButtonsContainer = (LinearLayout) findViewById(R.id.llSuperButtonsContainer);
        tagContainerLayout = (TagContainerLayout) findViewById(R.id.tagContainerLayout);
        ivAddTag = (ImageView) findViewById(R.id.ivAddTag);
        flTutorialLayer1 = (FrameLayout) findViewById(R.id.flTutorialLayer1);
        flTutorialLayer2 = (FrameLayout) findViewById(R.id.flTutorialLayer2);
        flTutorial1 = (FrameLayout) findViewById(R.id.flTutorial1);
        flTutorial2 = (FrameLayout) findViewById(R.id.flTutorial2);
        flTutorial3 = (FrameLayout) findViewById(R.id.flTutorial3);

        // These helpers only build views and listeners. The idle timer is created here but is not
        // started until the first video has downloaded.
        initializeSuperButtons();
        setTagView();
        setCustomKeyboard();
        setListViewSwipe();
        setProgressDialog();
        setIdleCountdownTimer();

        // Registering the surface listener is what starts the video fetch, through
        // onSurfaceTextureAvailable while processStep is 0.
        textureVideo.setSurfaceTextureListener(this);
        textureVideo.setOnClickListener(this);
        ivCapture.setOnClickListener(this);
        ivSubmit.setOnClickListener(this);
        ivDone.setOnClickListener(this);
        ivCancel.setOnClickListener(this);
        flShadow.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
        tvCopyPreviousChallans.setOnClickListener(this);
        ivContinue.setOnClickListener(this);
        tvResume.setOnClickListener(this);
        ivBackward1.setOnClickListener(this);
        ivBackward2.setOnClickListener(this);
        ivForward1.setOnClickListener(this);
        ivForward2.setOnClickListener(this);
        ivInfo.setOnClickListener(this);
        ivClearViolationFilter.setOnClickListener(this);
        ivRefresh.setOnClickListener(this);
        flSessionDetails.setOnClickListener(this);
        ivTrash.setOnClickListener(this);
        ivAddTag.setOnClickListener(this);
        flTutorialLayer2.setOnClickListener(this);

        previousChallans = new ArrayList<>();

        // setSelectedChallans must run before setViolations, because the violations adapter
        // reports selections through onChallanSelected, which edits selectedChallans and its
        // adapter.
        setSelectedChallans();
        setViolations();
        setDrawerWidths();
        // Schedules the background download task once per activity creation.
        registerGCMService();

        etViolationFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-filters the violation list with the full current text.
                violationsAdapter.filter(s.toString());
            }
        });

        previousChallansOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds a boxed Long id set in showPreviousChallans, and the cast unboxes
                // it.
                long id = (long) v.getTag();
                confirmLoadPreviousChallan(id);
            }
        };

        challansPopupOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is hidden first, then the frame opens directly at step 4 without
                // saving the current one.
                long id = (long) v.getTag();
                flChallansPopup.setVisibility(View.GONE);
                loadChallan(id);
            }
        };

        sbMedia.getProgressDrawable().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);

        handler = new Handler();
        // Re-posts itself every 10 ms for the life of the activity. runOnUiThread starts it after
        // a download, and onDestroy removes it.
        runnable = new Runnable() {
            @Override
            public void run() {
                if(mediaPlayer != null && !seeking){
                    sbMedia.setProgress(mediaPlayer.getCurrentPosition());
                    tvTime.setText(getCurrentDuration());
                }
                handler.postDelayed(this, 10);
            }
        };

        sbMedia.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player. The updater's own setProgress calls report
                // fromUser as false, so they never turn into seeks.
                if (fromUser) {
                    mediaPlayer.seekTo(progress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
            }
        });
    }

    private void setTagView() {
        // The tapped index becomes the edit target in either input mode, then the keyboard is
        // shown and that tag is highlighted.
        tagContainerLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                if(continuousNumberPlateInputAllowed){
                    tagClickPosition = position;
                }
                else{
                    tagClickPosition = position;
                }

                showCustomKeyboard(new View(MainActivity.this));
                selectTag(position);
            }

            @Override
            public void onTagLongClick(int position, String text) { }

            @Override
            public void onTagCrossClick(int position) { }
        });
    }

    private void initializeSuperButtons() {
        ivSuperButton1 = (ImageView) findViewById(R.id.ivSuperButton1);
        ivSuperButton2 = (ImageView) findViewById(R.id.ivSuperButton2);
        ivSuperButton3 = (ImageView) findViewById(R.id.ivSuperButton3);
        ivSuperButton4 = (ImageView) findViewById(R.id.ivSuperButton4);
        ivSuperButton5 = (ImageView) findViewById(R.id.ivSuperButton5);
        ivSuperButton6 = (ImageView) findViewById(R.id.ivSuperButton6);
        ivSuperButton7 = (ImageView) findViewById(R.id.ivSuperButton7);
        ivSuperButton8 = (ImageView) findViewById(R.id.ivSuperButton8);
        ivSuperButton9 = (ImageView) findViewById(R.id.ivSuperButton9);
        ivSuperButton10 = (ImageView) findViewById(R.id.ivSuperButton10);
        ivSuperButton11 = (ImageView) findViewById(R.id.ivSuperButton11);
        ivSuperButton12 = (ImageView) findViewById(R.id.ivSuperButton12);
        ivSuperButton13 = (ImageView) findViewById(R.id.ivSuperButton13);
        ivSuperButton14 = (ImageView) findViewById(R.id.ivSuperButton14);
        ivSuperButton15 = (ImageView) findViewById(R.id.ivSuperButton15);
        ivSuperButton16 = (ImageView) findViewById(R.id.ivSuperButton16);
        ivSuperButton17 = (ImageView) findViewById(R.id.ivSuperButton17);
        ivSuperButton18 = (ImageView) findViewById(R.id.ivSuperButton18);

        // One listener serves all eighteen buttons. Alpha 1.0 means off and 0.2 means on: tapping
        // an off button dims it and adds its ids to the violations adapter, and tapping an on
        // button restores it and removes them. getPressedSuperButtons and setPressedSuperButtons
        // read and write the same alpha.
        superButtonsOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sound is chosen from the state before the toggle: "reject" when a pressed
                // button is released and "accept" when a button is pressed.
                if (v.getAlpha() != 1.0f) AppUtils.playSound("reject", MainActivity.this);
                else AppUtils.playSound("accept", MainActivity.this);

                switch (v.getId()){
                    case R.id.ivSuperButton1:
                        if (ivSuperButton1.getAlpha() != 1.0f) {
                            ivSuperButton1.setAlpha(1.0f);
                            removeChallans(new String[]{"49"});
                        }
                        else {
                            ivSuperButton1.setAlpha(0.2f);
                            addChallans(new String[]{"49"});
                        }
                        break;

                    case R.id.ivSuperButton2:
                        if (ivSuperButton2.getAlpha() != 1.0f) {
                            ivSuperButton2.setAlpha(1.0f);
                            removeChallans(new String[]{"1"});
                        }
                        else {
                            ivSuperButton2.setAlpha(0.2f);
                            addChallans(new String[]{"1"});
                        }
                        break;

                    case R.id.ivSuperButton3:
                        if (ivSuperButton3.getAlpha() != 1.0f) {
                            ivSuperButton3.setAlpha(1.0f);
                            // Buttons with two ids add or remove both together in one adapter
                            // call.
                            removeChallans(new String[]{"48", "50"});
                        }
                        else {
                            ivSuperButton3.setAlpha(0.2f);
                            addChallans(new String[]{"48", "50"});
                        }
                        break;

                    case R.id.ivSuperButton4:
                        if (ivSuperButton4.getAlpha() != 1.0f) {
                            ivSuperButton4.setAlpha(1.0f);
                            removeChallans(new String[]{"38"});
                        }
                        else {
                            ivSuperButton4.setAlpha(0.2f);
                            addChallans(new String[]{"38"});
                        }
                        break;

                    case R.id.ivSuperButton5:
                        if (ivSuperButton5.getAlpha() != 1.0f) {
                            ivSuperButton5.setAlpha(1.0f);
                            removeChallans(new String[]{"99"});
                        }
                        else {
                            ivSuperButton5.setAlpha(0.2f);
                            addChallans(new String[]{"99"});
                        }
                        break;

                    case R.id.ivSuperButton6:
                        if (ivSuperButton6.getAlpha() != 1.0f) {
                            ivSuperButton6.setAlpha(1.0f);
                            removeChallans(new String[]{"90"});
                        }
                        else {
                            ivSuperButton6.setAlpha(0.2f);
                            addChallans(new String[]{"90"});
                        }
                        break;

                    case R.id.ivSuperButton7:
                        if (ivSuperButton7.getAlpha() != 1.0f) {
                            ivSuperButton7.setAlpha(1.0f);
                            removeChallans(new String[]{"135"});
                        }
                        else {
                            ivSuperButton7.setAlpha(0.2f);
                            addChallans(new String[]{"135"});
                        }
                        break;

                    case R.id.ivSuperButton8:
                        if (ivSuperButton8.getAlpha() != 1.0f) {
                            ivSuperButton8.setAlpha(1.0f);
                            removeChallans(new String[]{"46","45"});
                        }
                        else {
                            ivSuperButton8.setAlpha(0.2f);
                            addChallans(new String[]{"46","45"});
                        }
                        break;

                    case R.id.ivSuperButton9:
                        if (ivSuperButton9.getAlpha() != 1.0f) {
                            ivSuperButton9.setAlpha(1.0f);
                            removeChallans(new String[]{"11"});
                        }
                        else {
                            ivSuperButton9.setAlpha(0.2f);
                            addChallans(new String[]{"11"});
                        }
                        break;

                    case R.id.ivSuperButton10:
                        if (ivSuperButton10.getAlpha() != 1.0f) {
                            ivSuperButton10.setAlpha(1.0f);
                            removeChallans(new String[]{"63"});
                        }
                        else {
                            ivSuperButton10.setAlpha(0.2f);
                            addChallans(new String[]{"63"});
                        }
                        break;

                    case R.id.ivSuperButton11:
                        if (ivSuperButton11.getAlpha() != 1.0f) {
                            ivSuperButton11.setAlpha(1.0f);
                            removeChallans(new String[]{"106"});
                        }
                        else {
                            ivSuperButton11.setAlpha(0.2f);
                            addChallans(new String[]{"106"});
                        }
                        break;

                    case R.id.ivSuperButton12:
                        if (ivSuperButton12.getAlpha() != 1.0f) {
                            ivSuperButton12.setAlpha(1.0f);
                            removeChallans(new String[]{"14"});
                        }
                        else {
                            ivSuperButton12.setAlpha(0.2f);
                            addChallans(new String[]{"14"});
                        }
                        break;

                    case R.id.ivSuperButton13:
                        if (ivSuperButton13.getAlpha() != 1.0f) {
                            ivSuperButton13.setAlpha(1.0f);
                            removeChallans(new String[]{"3"});
                        }
                        else {
                            ivSuperButton13.setAlpha(0.2f);
                            addChallans(new String[]{"3"});
                        }
                        break;

                    case R.id.ivSuperButton14:
                        if (ivSuperButton14.getAlpha() != 1.0f) {
                            ivSuperButton14.setAlpha(1.0f);
                            removeChallans(new String[]{"71"});
                        }
                        else {
                            ivSuperButton14.setAlpha(0.2f);
                            addChallans(new String[]{"71"});
                        }
                        break;

                    case R.id.ivSuperButton15:
                        if (ivSuperButton15.getAlpha() != 1.0f) {
                            ivSuperButton15.setAlpha(1.0f);
                            removeChallans(new String[]{"51"});
                        }
                        else {
                            ivSuperButton15.setAlpha(0.2f);
                            addChallans(new String[]{"51"});
                        }
                        break;

                    case R.id.ivSuperButton16:
                        if (ivSuperButton16.getAlpha() != 1.0f) {
                            ivSuperButton16.setAlpha(1.0f);
                            removeChallans(new String[]{"12"});
                        }
                        else {
                            ivSuperButton16.setAlpha(0.2f);
                            addChallans(new String[]{"12"});
                        }
                        break;

                    case R.id.ivSuperButton17:
                        if (ivSuperButton17.getAlpha() != 1.0f) {
                            ivSuperButton17.setAlpha(1.0f);
                            removeChallans(new String[]{"96"});
                        }
                        else {
                            ivSuperButton17.setAlpha(0.2f);
                            addChallans(new String[]{"96"});
                        }
                        break;

                    case R.id.ivSuperButton18:
                        if (ivSuperButton18.getAlpha() != 1.0f) {
                            ivSuperButton18.setAlpha(1.0f);
                            removeChallans(new String[]{"62"});
                        }
                        else {
                            ivSuperButton18.setAlpha(0.2f);
                            addChallans(new String[]{"62"});
                        }
                        break;
                }
            }
        };

        ivSuperButton1.setOnClickListener(superButtonsOnClickListener);
        ivSuperButton2.setOnClickListener(superButtonsOnClickListener);
        ivSuperButton3.setOnClickListener(superButtonsOnClickListener);
        ivSuperButton4.setOnClickListener(superButtonsOnClickListener);
        ivSuperButton5.setOnClickListener(superButtonsOnClickListener);
        ivSuperButton6.setOnClickListener(superButtonsOnClickListener);
        ivSuperButton7.setOnClickListener(superButtonsOnClickListener);
        ivSuperButton8.setOnClickListener(superButtonsOnClickListener);
        ivSuperButton9.setOnClickListener(superButtonsOnClickListener);
        ivSuperButton10.setOnClickListener(superButtonsOnClickListener);
        ivSuperButton11.setOnClickListener(superButtonsOnClickListener);
        ivSuperButton12.setOnClickListener(superButtonsOnClickListener);
        ivSuperButton13.setOnClickListener(superButtonsOnClickListener);
        ivSuperButton14.setOnClickListener(superButtonsOnClickListener);
        ivSuperButton15.setOnClickListener(superButtonsOnClickListener);
        ivSuperButton16.setOnClickListener(superButtonsOnClickListener);
        ivSuperButton17.setOnClickListener(superButtonsOnClickListener);
        ivSuperButton18.setOnClickListener(superButtonsOnClickListener);

        // Must run after every button field is assigned, since it enables and clears the tint on
        // buttons by field.
        setSuperButtons();
    }

    /**
     * The stored details are read as comma-separated "userId&TYPE&timestamp" entries, the format
     * written by saveUserStats. They are sent only when LOG-IN and LOG-OUT counts match; otherwise
     * they are discarded.
     */
    private void checkAndLogSessionDetails() {
        if(appSession.getUserSessionDetails() != null && !TextUtils.isEmpty(appSession.getUserSessionDetails())){
            int logins = 0, logouts = 0;
            // Each entry's second "&" field is its event type. For example, the entries IN, OUT,
            // IN count two log-ins and one log-out, so the whole stored string is cleared instead
            // of being sent.
            String[] session = appSession.getUserSessionDetails().split(",");
            for (int i = 0; i < session.length; i++) {
                if(session[i].split("&")[1].equals("LOG-IN")) logins++;
                else if(session[i].split("&")[1].equals("LOG-OUT")) logouts++;
            }
            if(logins == logouts){
                logSessionDetails(appSession.getUserSessionDetails());
            }
            else{
                appSession.clearUserSessionDetails();
            }
        }
    }

    private void setListViewSwipe() {
        // Swipe to dismiss the listview
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(lvSelectedChallans, new SwipeDismissListViewTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(int position) {
                // Every row may be swiped away.
                return true;
            }

            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                // Positions arrive highest first, so removing position 3 before position 1 keeps
                // the lower index pointing at the right row.
                for (int position : reverseSortedPositions) {
                    Challan challan = (Challan) selectedChallansAdapter.getItem(position);
                    selectedChallansAdapter.remove(challan);
                }
                // The remaining ids and the current filter are handed to the violations adapter,
                // so its checked rows match the shortened list.
                ArrayList<String> ids = new ArrayList<>();
                for (int i = 0; i < selectedChallans.size(); i++) {
                    ids.add(selectedChallans.get(i).id);
                }
                violationsAdapter.updateViolations(ids, etViolationFilter.getText().toString().trim(), false);
                selectedChallansAdapter.notifyDataSetChanged();
                // The list is sized to its children, so its height is recomputed after every
                // change.
                AppUtils.setListViewHeightBasedOnChildren(lvSelectedChallans, MainActivity.this);
                setChallanValue();
            }
        });

        lvSelectedChallans.setOnTouchListener(touchListener);
        lvSelectedChallans.setOnScrollListener(touchListener.makeScrollListener());
    }

    private String getCurrentDuration() {
        // Minutes and seconds. For example, 7400 ms shows "00:07" and 75000 ms shows "01:15".
        int currentDuration = mediaPlayer.getCurrentPosition() / 1000;
        return String.format("%02d:%02d", currentDuration / 60, currentDuration % 60);
    }

    private void setIdleCountdownTimer() {
        // Twenty seconds in one-second ticks. onUserInteraction and onResume restart it, so it
        // only finishes after twenty seconds with no interaction.
        countDownTimer = new CountDownTimer(20000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                isTimerRunning = true;
            }

            @Override
            public void onFinish() {
                isTimerRunning = false;
                // Playback pauses in every case. The overlay, the LOG-OUT entry and the pause
                // clock only apply once a video has loaded.
                if(mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
                if(timerInteractionAllowed) {
                    if(alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
                    if(flSessionDetails.getVisibility() == View.VISIBLE) flSessionDetails.setVisibility(View.GONE);
                    // Recorded so the resume button can add this idle span to pauseTime.
                    pauseTimeStart = System.currentTimeMillis();
                    AppUtils.hideSoftKeyboard(MainActivity.this);
                    saveUserStats("LOG-OUT");
                    llLogout.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if(timerInteractionAllowed){
            // Cancelling before starting resets the countdown to the full twenty seconds on every
            // touch or key.
            countDownTimer.cancel();
            countDownTimer.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The countdown stops while the activity is hidden, and onResume starts it again.
        countDownTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(timerInteractionAllowed){
            countDownTimer.cancel();
            countDownTimer.start();
        }
    }

    private void confirmLoadPreviousChallan(long id) {
        // If no saved frame has this id, position stays 0 and the first frame is used.
        int position = 0;
        for (int i = 0; i < previousChallans.size(); i++) {
            if(previousChallans.get(i).id == id){
                position = i;
                break;
            }
        }
        final int finalPosition = position;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Load challans from previous image ?");
        alertDialogBuilder.setMessage("Challans from this video will be saved");
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On OK, the frame being edited is saved first: its selection is snapshotted and
                // summed, and each challan is stored as "id-catId" (for example "7" and "2" become
                // "7-2"). Only then is the chosen frame loaded.
                copyChallans();
                int challanValue = 0;
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < selectedChallans.size(); i++) {
                    challanValue += selectedChallans.get(i).amount;
                    ids.add(selectedChallans.get(i).id + "-" + selectedChallans.get(i).catId);
                }
                saveChallanDetails(challanValue, ids);
                PreviousChallan challan = previousChallans.get(finalPosition);
                loadedFrameID = challan.id;
                // The current selection is emptied before the loaded frame's ids are handed to the
                // violations adapter.
                selectedChallans.clear();
                vehicleUri = Uri.parse(challan.imageVehicle);
                numberPlateUri = Uri.parse(challan.imageNumberPlate);
                setNumberPlateTags(challan.vehicleNumber);
                Glide.with(MainActivity.this).load(vehicleUri).into(ivMap);
                ArrayList<String> selectedIds = new ArrayList<>();
                for (int j = 0; j < challan.challanIds.size(); j++) {
                    // Only the part before "-" is kept, so "7-2" goes back to the adapter as "7".
                    selectedIds.add(challan.challanIds.get(j).split("-")[0]);
                }
                violationsAdapter.updateViolations(selectedIds, null, true);
                AppUtils.setListViewHeightBasedOnChildren(lvSelectedChallans, MainActivity.this);
                setPressedSuperButtons(challan.superButtons);
                // An active frame is left out of the thumbnail strip. saveChallanDetails sets the
                // flag back to false when that frame is saved.
                previousChallans.get(finalPosition).isActive = true;
                showPreviousChallans();
            }
        });
        alertDialogBuilder.setNegativeButton("CANCEL", null);
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Buttons are addressed by one flat index across three rows: the first row starts at 0, the
     * second at 5 and the third at 10, the same numbering getPressedSuperButtons writes. For
     * example, "7" dims the third child of the second row. Every button not listed is reset to
     * 1.0.
     */
    private void setPressedSuperButtons(ArrayList<String> superButtons) {
        LinearLayout ll1 = (LinearLayout) llSuperButtonsContainer.getChildAt(0);
        LinearLayout ll2 = (LinearLayout) llSuperButtonsContainer.getChildAt(1);
        LinearLayout ll3 = (LinearLayout) llSuperButtonsContainer.getChildAt(2);

        for (int i = 0; i < ll1.getChildCount(); i++) {
            String position = String.valueOf(i);
            if(superButtons.contains(position)) ll1.getChildAt(i).setAlpha(0.2f);
            else ll1.getChildAt(i).setAlpha(1.0f);
        }

        for (int i = 0; i < ll2.getChildCount(); i++) {
            String position = String.valueOf(5+i);
            if(superButtons.contains(position)) ll2.getChildAt(i).setAlpha(0.2f);
            else ll2.getChildAt(i).setAlpha(1.0f);
        }

        for (int i = 0; i < ll3.getChildCount(); i++) {
            String position = String.valueOf(10+i);
            if(superButtons.contains(position)) ll3.getChildAt(i).setAlpha(0.2f);
            else ll3.getChildAt(i).setAlpha(1.0f);
        }
    }

    /**
     * Opens a stored frame straight into step 4 with both drawers visible. Unlike
     * confirmLoadPreviousChallan, it does not save the frame being edited first. The id lookup
     * also falls back to position 0.
     */
    private void loadChallan(long id) {
        AppUtils.hideSoftKeyboard(this);
        processStep = 4;

        flShadow.setVisibility(View.VISIBLE);
        tvSubmit.setVisibility(View.VISIBLE);
        tvLeftTitle.setVisibility(View.GONE);
        llActionButtons.setVisibility(View.GONE);
        ivVehicle.setVisibility(View.GONE);
        ivNumberPlate.setVisibility(View.GONE);
        flNumberPlateContainer.setVisibility(View.GONE);
        // Adapter selections are cleared before the frame's stored ids are applied.
        violationsAdapter.clearViolationSelections();
        leftDrawer.setVisibility(View.VISIBLE);
        rightDrawer.setVisibility(View.VISIBLE);

        ivMap.setVisibility(View.VISIBLE);
        lvSelectedChallans.setVisibility(View.VISIBLE);
        tvChallansTitle.setVisibility(View.VISIBLE);
        tvChallanValue.setVisibility(View.VISIBLE);
        tvOtherChallansTitle.setVisibility(View.VISIBLE);
        tvCopyPreviousChallans.setVisibility(View.VISIBLE);

        int position = 0;
        for (int i = 0; i < previousChallans.size(); i++) {
            if(previousChallans.get(i).id == id){
                position = i;
                break;
            }
        }

        PreviousChallan challan = previousChallans.get(position);
        loadedFrameID = challan.id;
        selectedChallans.clear();
        vehicleUri = Uri.parse(challan.imageVehicle);
        numberPlateUri = Uri.parse(challan.imageNumberPlate);
        setNumberPlateTags(challan.vehicleNumber);
        Glide.with(MainActivity.this).load(vehicleUri).into(ivMap);
        ArrayList<String> selectedIds = new ArrayList<>();
        for (int j = 0; j < challan.challanIds.size(); j++) {
            selectedIds.add(challan.challanIds.get(j).split("-")[0]);
        }
        violationsAdapter.updateViolations(selectedIds, null, true);
        AppUtils.setListViewHeightBasedOnChildren(lvSelectedChallans, MainActivity.this);
        setPressedSuperButtons(previousChallans.get(position).superButtons);
        previousChallans.get(position).isActive = true;
        showPreviousChallans();
    }

    private void setDrawerWidths() {
        // Widths come from AppUtils and are applied by rewriting the FrameLayout params of each
        // drawer.
        int desiredLeftWidth = AppUtils.getLeftDrawerWidth(this);
        int desiredRightWidth = AppUtils.getRightDrawerWidth(this);
        FrameLayout.LayoutParams leftDrawerLayoutParams = (FrameLayout.LayoutParams) leftDrawer.getLayoutParams();
        FrameLayout.LayoutParams rightDrawerLayoutParams = (FrameLayout.LayoutParams) rightDrawer.getLayoutParams();
        leftDrawerLayoutParams.width = desiredLeftWidth;
        rightDrawerLayoutParams.width = desiredRightWidth;
        leftDrawer.setLayoutParams(leftDrawerLayoutParams);
        rightDrawer.setLayoutParams(rightDrawerLayoutParams);
    }

    private void setSelectedChallans() {
        selectedChallans = new ArrayList<>();
        selectedChallansCopy = new ArrayList<>();
        // The adapter wraps the same list object, so edits to selectedChallans show up after
        // notifyDataSetChanged.
        selectedChallansAdapter = new SelectedChallansAdapter(this, selectedChallans);
        lvSelectedChallans.setAdapter(selectedChallansAdapter);
    }

    private void setViolations() {
        // The offence mapping from the session decides which violations are built. The activity is
        // both the adapter's context and its selection listener.
        violations = new Violations(true, appSession.getOffenceMapping());
        violationsAdapter = new ViolationsAdapter(violations, this, this);
        elvViolations.setAdapter(violationsAdapter);

        // Expand the first six groups
        for(int i = 0; i < 6; i++){
            elvViolations.expandGroup(i);
        }
    }

    private void setCustomKeyboard() {
        keyboardView = (FloatingKeyboardView) findViewById(R.id.keyboard_view);
        Point screenDimension = AppUtils.getScreenDimensions(this);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) keyboardView.getLayoutParams();
        // The keyboard takes 70% of the screen width; for example, 1920 px gives 1344 px.
        layoutParams.width = (int) (screenDimension.x*0.7f);
        keyboardView.setLayoutParams(layoutParams);
        keyboardView.setPreviewEnabled(false);
        Keyboard keyboard = new Keyboard(this, R.xml.layout_keyboard);
        keyboardView.setKeyboard(keyboard);
        keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void onPress(int primaryCode) { }

            @Override
            public void onRelease(int primaryCode) { }

            // Codes other than ENTER and DEL are turned into characters through the KeyEvent's key
            // map.
            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                long eventTime = System.currentTimeMillis();
                // The event is built only to turn the key code into a character, or to redispatch
                // it when no tag is targeted.
                KeyEvent event = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, primaryCode, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                if(primaryCode == KeyEvent.KEYCODE_ENTER){ // Done
                    // Removes the highlight, then onBackPressed hides the keyboard because it is
                    // visible.
                    selectTag(-1);
                    onBackPressed();
                }
                else if(primaryCode == KeyEvent.KEYCODE_DEL){ // Delete
                    selectTag(-1);
                    // The whole tag at the edit position is removed, so the plate gets one
                    // character shorter rather than gaining a blank.
                    if(tagClickPosition != -1){
                        tagContainerLayout.removeTag(tagClickPosition);
                        tagClickPosition = -1;
                    }
                    onBackPressed();
                }
                else{
                    if(tagClickPosition != -1){
                        // The key map turns the code into a character, and the character is
                        // upper-cased.
                        String newValue = String.valueOf((char) event.getUnicodeChar()).toUpperCase();
                        List<String> tags = tagContainerLayout.getTags();
                        List<String> newTags = new ArrayList<>();
                        // The tag list is rebuilt with only the edited index replaced, then reset
                        // into the view.
                        for (int i = 0; i < tags.size(); i++) {
                            if(i == tagClickPosition) newTags.add(newValue);
                            else newTags.add(tags.get(i));
                        }
                        tagContainerLayout.removeAllTags();
                        tagContainerLayout.setTags(newTags);
                        // In continuous mode the cursor moves to the next tag, and typing on the
                        // last tag (index 9 of ten) closes the keyboard. In single mode, one
                        // character closes it.
                        if(continuousNumberPlateInputAllowed){
                            if(tagClickPosition == tagContainerLayout.getTags().size()-1){
                                selectTag(-1);
                                onBackPressed();
                            }
                            else{
                                tagClickPosition++;
                                selectTag(tagClickPosition);
                            }
                        }
                        else{
                            selectTag(-1);
                            tagClickPosition = -1;
                            onBackPressed();
                        }
                    }
                    else{
                        // With no tag targeted, the key goes to the activity as an ordinary key
                        // event.
                        MainActivity.this.dispatchKeyEvent(event);
                    }
                }
            }

            @Override
            public void onText(CharSequence text) { }

            @Override
            public void swipeLeft() { }

            @Override
            public void swipeRight() { }

            @Override
            public void swipeDown() { }

            @Override
            public void swipeUp() { }
        });

        registerEditText();
    }

    private void setProgressDialog() {
        pdLoading = new ProgressDialog(this);
        pdLoading.setMessage("Please wait....");
        pdLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdLoading.setIndeterminate(true);
        // Not cancelable, so the back key cannot dismiss the spinner while a request is running.
        pdLoading.setCancelable(false);

        // Returning true consumes every touch, so the user cannot move the download progress bar.
        sbDownloadProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        sbDownloadProgress.setProgressDrawable(getResources().getDrawable(R.drawable.bg_download_progress));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        AppUtils.hideSoftKeyboard(this);
        // At step 0 before any download, surface availability starts the fetch. After a download,
        // or at steps 1 to 4, the player is rebuilt on the new surface at the saved position.
        if (processStep == 0) {
            surfaceVideo = new Surface(surface);
            if(videoDownloaded) {
                restartMediaPlayer();
            }
            else {
                getViolationVideo();
            }
        } else {
            surfaceVideo = new Surface(surface);
            restartMediaPlayer();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) { }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The position is saved so restartMediaPlayer can seek back to it. Returning false leaves
        // the SurfaceTexture for the caller to release.
        if (mediaPlayer != null) {
            mediaPosition = mediaPlayer.getCurrentPosition();
        }
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) { }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.flSessionDetails:
                flSessionDetails.setVisibility(View.GONE);
                break;

            case R.id.flShadow:
                // At steps 1 to 3, taps on the shade do nothing.
                if (processStep == 4) {
                    leftDrawer.setVisibility(View.GONE);
                    rightDrawer.setVisibility(View.GONE);
                    flShadow.setVisibility(View.GONE);
                }
                break;

            case R.id.flTutorialLayer2:
                // Each tap advances the tutorial from page 1 to 2 to 3. The last tap closes both
                // layers and starts playback.
                if(flTutorial1.getVisibility() == View.VISIBLE) {
                    flTutorial1.setVisibility(View.GONE);
                    flTutorial2.setVisibility(View.VISIBLE);
                }
                else if(flTutorial2.getVisibility() == View.VISIBLE) {
                    flTutorial2.setVisibility(View.GONE);
                    flTutorial3.setVisibility(View.VISIBLE);
                }
                else if(flTutorial3.getVisibility() == View.VISIBLE) {
                    flTutorial3.setVisibility(View.GONE);
                    flTutorialLayer1.setVisibility(View.GONE);
                    flTutorialLayer2.setVisibility(View.GONE);
                    mediaPlayer.start();
                }
                break;

            case R.id.ivAddTag:
                // Plates are capped at ten characters. A "*" placeholder is appended, and every
                // tag gets the default colours.
                if(tagContainerLayout.getTags().size() < 10) {
                    List<String> tags = tagContainerLayout.getTags();
                    tags.add("*");
                    List<int[]> colors = new ArrayList<>();
                    for (int i = 0; i < tags.size(); i++) {
                        final int[] color = {Color.parseColor("#33F44336"), Color.parseColor("#88F44336"), Color.parseColor("#666666")};
                        colors.add(color);
                    }
                    tagContainerLayout.setTags(tags, colors);
                }
                else {
                    AppUtils.showToast("Number cannot be of more than 10 characters", this);
                }
                break;

            case R.id.ivBackward1:
                // The short and long steps are 33 ms and 165 ms. backMedia and forwardMedia clamp
                // the result to the video's bounds.
                backMedia(33);
                break;

            case R.id.ivBackward2:
                backMedia(165);
                break;

            case R.id.ivCancel:
                AppUtils.playSound("deselect", this);
                // At step 1, cancel re-crops the full frame at 10:12. At step 2, it re-crops the
                // vehicle with a plate-shaped box. At step 3, it resets the tags to ten "*" and
                // switches to continuous input.
                if (processStep == 1) {
                    CropImage.activity(originalUri).setAspectRatio(10,12).start(this);
                }
                else if (processStep == 2) {
                    CropImage.activity(vehicleUri).setInitialCropWindowRectangle(getNumberPlateInitialCropWindowRectangle()).start(this);
                }
                else if (processStep == 3) {
                    continuousNumberPlateInputAllowed = true;
                    clearNumberPlateTags();
                    hideCustomKeyboard();
                }
                break;

            case R.id.ivCapture:
                AppUtils.playSound("camera_shutter", this);
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                // At step 4, a new capture asks for confirmation first. Otherwise loadedFrameID is
                // reset so the next save creates a new entry.
                if (processStep != 4) {
                    processStep = 1;
                    loadedFrameID = 0;
                    // The current video frame is written to a single cache JPEG, which each
                    // capture overwrites.
                    originalUri = getImageUri(textureVideo.getBitmap());
                    CropImage.activity(originalUri).setAspectRatio(10,12).start(this);
                } else {
                    confirmDiscardPreviousChallan();
                }
                break;

            case R.id.ivClearViolationFilter:
                etViolationFilter.setText("");
                break;

            case R.id.ivContinue:
                AppUtils.playSound("book_flip", this);
                // At step 4 this reopens the drawers the shade hid. At any other step it shows the
                // grid of every saved frame.
                if(processStep == 4) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                    flShadow.setVisibility(View.VISIBLE);
                    leftDrawer.setVisibility(View.VISIBLE);
                    rightDrawer.setVisibility(View.VISIBLE);
                }
                else {
                    showChallansPopup();
                }
                break;

            case R.id.ivDone:
                AppUtils.playSound("ok", this);
                // At step 1, Done sends the vehicle crop to plate recognition. At step 2, it
                // accepts the manual plate crop and moves to plate entry. At step 3, it validates
                // the plate and moves to offence selection.
                if (processStep == 1) {
                    getNumberPlate();
                }
                else if (processStep == 2) {
                    processStep = 3;
                    tvLeftTitle.setText("ENTER REGISTRATION PLATE");
                    flNumberPlateContainer.setVisibility(View.VISIBLE);
                    clearNumberPlateTags();
                }
                else if (processStep == 3) {
                    // Tags are joined as they stand, "*" placeholders included, before the
                    // emptiness and pattern checks.
                    if(TextUtils.isEmpty(getNumberPlateFromTags())){
                        AppUtils.showToast("Number plate cannot be empty", this);
                    }
                    else if(!AppConstants.VEHICLE_NUMBER_PATTERN.matcher(getNumberPlateFromTags()).matches()) {
                        AppUtils.showToast("Invalid registration number", this);
                    }
                    else {
                        AppUtils.hideSoftKeyboard(this);
                        processStep = 4;

                        tvSubmit.setVisibility(View.VISIBLE);
                        tvLeftTitle.setVisibility(View.GONE);
                        llActionButtons.setVisibility(View.GONE);
                        ivVehicle.setVisibility(View.GONE);
                        ivNumberPlate.setVisibility(View.GONE);
                        flNumberPlateContainer.setVisibility(View.GONE);
                        violationsAdapter.clearViolationSelections();
                        rightDrawer.setVisibility(View.VISIBLE);
                        ivMap.setVisibility(View.VISIBLE);
                        lvSelectedChallans.setVisibility(View.VISIBLE);
                        tvChallansTitle.setVisibility(View.VISIBLE);
                        tvChallanValue.setVisibility(View.VISIBLE);
                        tvOtherChallansTitle.setVisibility(View.VISIBLE);
                        tvCopyPreviousChallans.setVisibility(View.VISIBLE);

                        // A new frame starts with no shortcut button pressed and an empty
                        // selection.
                        clearSuperButtons();

                        Glide.with(this).load(vehicleUri).into(ivMap);
                        // Only the live list is emptied. selectedChallansCopy keeps the last saved
                        // selection for the copy-previous action.
                        clearSelectedChallans();
                        showPreviousChallans();
                    }
                }
                break;

            case R.id.ivForward1:
                forwardMedia(33);
                break;

            case R.id.ivForward2:
                forwardMedia(165);
                break;

            case R.id.ivInfo:
                AppUtils.playSound("info", this);
                fetchSpecialistDetails();
                break;

            case R.id.ivRefresh:
                getViolationVideo();
                break;

            case R.id.ivSubmit:
                AppUtils.playSound("video_submit_tap", this);
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                confirmSubmit();
                break;

            case R.id.ivTrash:
                AppUtils.playSound("trash", this);
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                confirmTrash();
                break;

            case R.id.textureVideo:
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                    else mediaPlayer.start();
                }
                break;

            case R.id.tvCopyPreviousChallans:
                // Rebuilds the selection from the snapshot. The filter is cleared first so the
                // adapter applies the ids to the unfiltered list, then the subtotal and list
                // height are refreshed.
                if(selectedChallansCopy.size() > 0){
                    ArrayList<String> ids = new ArrayList<>();
                    selectedChallans.clear();
                    for (int i = 0; i < selectedChallansCopy.size(); i++) {
                        selectedChallans.add(selectedChallansCopy.get(i));
                        ids.add(selectedChallansCopy.get(i).id);
                    }
                    selectedChallansAdapter.notifyDataSetChanged();
                    etViolationFilter.setText("");
                    violationsAdapter.updateViolations(ids, null, false);
                    setChallanValue();
                    AppUtils.setListViewHeightBasedOnChildren(lvSelectedChallans, MainActivity.this);
                }
                else{
                    AppUtils.showToast("No previous challans found", this);
                }
                break;

            case R.id.tvResume:
                // Writes a LOG-IN to pair with the LOG-OUT written when the timer fired, adds the
                // idle span to pauseTime and restarts the countdown.
                saveUserStats("LOG-IN");
                llLogout.setVisibility(View.GONE);
                pauseTime += System.currentTimeMillis() - pauseTimeStart;
                countDownTimer.start();
                break;

            case R.id.tvSubmit:
                // The first tap recolours the button and arms submission for two seconds. A second
                // tap in that window saves the frame: the step returns to 0, the drawers close,
                // the selection is snapshotted and summed (amounts 100 and 500 give 600), and the
                // result is stored under loadedFrameID.
                if (submitPressedOnce) {
                    if (selectedChallans.size() > 0) {
                        AppUtils.playSound("submit_2", this);
                        processStep = 0;
                        leftDrawer.setVisibility(View.GONE);
                        rightDrawer.setVisibility(View.GONE);
                        flShadow.setVisibility(View.GONE);
                        copyChallans();
                        int challanValue = 0;
                        List<String> ids = new ArrayList<>();
                        for (int i = 0; i < selectedChallans.size(); i++) {
                            challanValue += selectedChallans.get(i).amount;
                            ids.add(selectedChallans.get(i).id + "-" + selectedChallans.get(i).catId);
                        }
                        saveChallanDetails(challanValue, ids);
                    } else {
                        AppUtils.playSound("error", this);
                        AppUtils.showToast("No offence selected", this);
                    }
                } else {
                    AppUtils.playSound("submit_1", this);
                    submitPressedOnce = true;
                    AppUtils.showToast("Tap again to submit", this);
                    tvSubmit.setBackgroundColor(Color.parseColor("#C8AE001F"));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            submitPressedOnce = false;
                            tvSubmit.setBackgroundColor(Color.parseColor("#C837A853"));
                        }
                    }, 2000);
                }
                break;
        }
    }

    /**
     * Resets all three rows to alpha 1.0, the unpressed state. The adapter's selections are not
     * touched.
     */
    private void clearSuperButtons() {
        LinearLayout ll1 = (LinearLayout) llSuperButtonsContainer.getChildAt(0);
        LinearLayout ll2 = (LinearLayout) llSuperButtonsContainer.getChildAt(1);
        LinearLayout ll3 = (LinearLayout) llSuperButtonsContainer.getChildAt(2);

        for (int i = 0; i < ll1.getChildCount(); i++) {
            ll1.getChildAt(i).setAlpha(1.0f);
        }

        for (int i = 0; i < ll2.getChildCount(); i++) {
            ll2.getChildAt(i).setAlpha(1.0f);
        }

        for (int i = 0; i < ll3.getChildCount(); i++) {
            ll3.getChildAt(i).setAlpha(1.0f);
        }
    }

    /**
     * Fills the stats overlay. videos and challans must hold at least five comma-separated values
     * and sessions at least four. The "Now" row passes "0" as its session and reads index 0 of the
     * other two, so each later row reads sessions one index lower than videos and challans.
     */
    private void showInfoPopup(String address, String videos, String challans, String sessions) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        flSessionDetails.setVisibility(View.VISIBLE);
        TextView tvDetails1 = (TextView) findViewById(R.id.tvDetails1);
        TextView tvDetails2 = (TextView) findViewById(R.id.tvDetails2);
        TextView tvDetails3 = (TextView) findViewById(R.id.tvDetails3);
        TextView tvDetails4 = (TextView) findViewById(R.id.tvDetails4);
        TextView tvDetails5 = (TextView) findViewById(R.id.tvDetails5);
        TextView tvDetails6 = (TextView) findViewById(R.id.tvDetails6);
        TextView tvTitle1 = (TextView) findViewById(R.id.tvTitle1);
        TextView tvTitle2 = (TextView) findViewById(R.id.tvTitle2);
        TextView tvTitle3 = (TextView) findViewById(R.id.tvTitle3);
        TextView tvTitle4 = (TextView) findViewById(R.id.tvTitle4);
        TextView tvTitle5 = (TextView) findViewById(R.id.tvTitle5);
        TextView tvLogout = (TextView) findViewById(R.id.tvLogout);
        TextView tvSwitch = (TextView) findViewById(R.id.tvSwitch);

        tvTitle1.setText(Html.fromHtml("<u>Now</u>"));
        tvTitle2.setText(Html.fromHtml("<u>Today</u>"));
        tvTitle3.setText(Html.fromHtml("<u>This Week</u>"));
        tvTitle4.setText(Html.fromHtml("<u>This Month</u>"));
        tvTitle5.setText(Html.fromHtml("<u>Total</u>"));

        String strDetails1 = "Instance ID: " + violationID + "\n\n";
        strDetails1 += "Date: " + date + "\n\n";
        strDetails1 += "Time: " + time + "\n\n";
        strDetails1 += "Location: " + address + "\n";

        tvDetails1.setText(strDetails1);

        // pauseTime is passed with each session value, so idle spans are included in each
        // calculation.
        tvDetails2.setText("Session: " + AppUtils.getSessionTime("0", pauseTime, this) + " | Videos: " + videos.split(",")[0] + " | Challans: " + challans.split(",")[0]);
        tvDetails3.setText("Time: " + AppUtils.getSessionTime(sessions.split(",")[0], pauseTime, this) + " | Videos: " + videos.split(",")[1] + " | Challans: " + challans.split(",")[1]);
        tvDetails4.setText("Time: " + AppUtils.getSessionTime(sessions.split(",")[1], pauseTime, this) + " | Videos: " + videos.split(",")[2] + " | Challans: " + challans.split(",")[2]);
        tvDetails5.setText("Time: " + AppUtils.getSessionTime(sessions.split(",")[2], pauseTime, this) + " | Videos: " + videos.split(",")[3] + " | Challans: " + challans.split(",")[3]);
        tvDetails6.setText("Time: " + AppUtils.getSessionTime(sessions.split(",")[3], pauseTime, this) + " | Videos: " + videos.split(",")[4] + " | Challans: " + challans.split(",")[4]);

        // Log-out writes a LOG-OUT entry, clears the stored session and user type, and returns to
        // the login screen.
        tvLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUserStats("LOG-OUT");
                appSession.setSession(null, null, null, null, null, null, null);
                appSession.setUserType(null);
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }
        });

        // Switch writes a LOG-OUT entry, sets the user type to "driver" and restarts from the
        // splash screen.
        tvSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUserStats("LOG-OUT");
                appSession.setUserType("driver");
                startActivity(new Intent(MainActivity.this, SplashActivity.class));
                finish();
            }
        });
    }

    private void showPreviousChallans() {
        // The strip is rebuilt from scratch each time and leaves out the frame being edited.
        llPreviousChallans.removeAllViews();
        ArrayList<PreviousChallan> previousChallansToShow = new ArrayList<>();
        for (int i = 0; i < previousChallans.size(); i++) {
            if (!previousChallans.get(i).isActive)
                previousChallansToShow.add(previousChallans.get(i));
        }
        if (previousChallansToShow.size() > 0) {
            llPreviousChallans.setVisibility(View.VISIBLE);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Cells are a third of the left drawer width less 80 dp. For example, a 600 px drawer
            // with 80 dp at 160 px gives 146 px.
            int imageWidth = (int) ((AppUtils.getLeftDrawerWidth(MainActivity.this) - AppUtils.convertDpToPixel(80, MainActivity.this)) / 3);
            // Rows of three: seven frames give rows of 3, 3 and 1. The second and third cells are
            // added only when those entries exist.
            for (int i = 0; i < previousChallansToShow.size(); i = i + 3) {
                LinearLayout linearLayout = new LinearLayout(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayout.setLayoutParams(layoutParams);

                View challanView1 = inflater.inflate(R.layout.layout_previous_challan, null);
                // The tag carries the frame id for previousChallansOnClickListener.
                challanView1.setTag(previousChallansToShow.get(i).id);
                ImageView ivChallan1 = (ImageView) challanView1.findViewById(R.id.ivChallan);
                TextView tvAmount1 = (TextView) challanView1.findViewById(R.id.tvAmount);
                tvAmount1.setText("₹" + previousChallansToShow.get(i).amount);
                Glide.with(this).load(previousChallansToShow.get(i).imageVehicle).override(imageWidth, imageWidth).into(ivChallan1);
                challanView1.setOnClickListener(previousChallansOnClickListener);
                linearLayout.addView(challanView1);

                if (i + 1 < previousChallansToShow.size()) {
                    View challanView2 = inflater.inflate(R.layout.layout_previous_challan, null);
                    challanView2.setTag(previousChallansToShow.get(i +1).id);
                    ImageView ivChallan2 = (ImageView) challanView2.findViewById(R.id.ivChallan);
                    TextView tvAmount2 = (TextView) challanView2.findViewById(R.id.tvAmount);
                    tvAmount2.setText("₹" + previousChallansToShow.get(i + 1).amount);
                    Glide.with(this).load(previousChallansToShow.get(i + 1).imageVehicle).override(imageWidth, imageWidth).into(ivChallan2);
                    challanView2.setOnClickListener(previousChallansOnClickListener);
                    linearLayout.addView(challanView2);
                }

                if (i + 2 < previousChallansToShow.size()) {
                    View challanView3 = inflater.inflate(R.layout.layout_previous_challan, null);
                    challanView3.setTag(previousChallansToShow.get(i +2).id);
                    ImageView ivChallan3 = (ImageView) challanView3.findViewById(R.id.ivChallan);
                    TextView tvAmount3 = (TextView) challanView3.findViewById(R.id.tvAmount);
                    tvAmount3.setText("₹" + previousChallansToShow.get(i + 2).amount);
                    Glide.with(this).load(previousChallansToShow.get(i + 2).imageVehicle).override(imageWidth, imageWidth).into(ivChallan3);
                    challanView3.setOnClickListener(previousChallansOnClickListener);
                    linearLayout.addView(challanView3);
                }

                llPreviousChallans.addView(linearLayout);
            }
        }
    }

    private void showChallansPopup() {
        // Unlike the drawer strip, the popup lists every saved frame, including the active one.
        // Its cells split the screen width less 20 dp by three.
        llChallansPopup.removeAllViews();
        if (previousChallans.size() > 0) {
            flChallansPopup.setVisibility(View.VISIBLE);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int imageWidth = (int) ((AppUtils.getScreenDimensions(this).x - AppUtils.convertDpToPixel(20, MainActivity.this)) / 3);
            for (int i = 0; i < previousChallans.size(); i = i + 3) {
                LinearLayout linearLayout = new LinearLayout(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                linearLayout.setLayoutParams(layoutParams);

                View challanView1 = inflater.inflate(R.layout.layout_previous_challan, null);
                challanView1.setTag(previousChallans.get(i).id);
                ImageView ivChallan1 = (ImageView) challanView1.findViewById(R.id.ivChallan);
                TextView tvAmount1 = (TextView) challanView1.findViewById(R.id.tvAmount);
                tvAmount1.setText("₹" + previousChallans.get(i).amount);
                Glide.with(this).load(previousChallans.get(i).imageVehicle).override(imageWidth, imageWidth).into(ivChallan1);
                challanView1.setOnClickListener(challansPopupOnClickListener);
                linearLayout.addView(challanView1);

                if (i + 1 < previousChallans.size()) {
                    View challanView2 = inflater.inflate(R.layout.layout_previous_challan, null);
                    challanView2.setTag(previousChallans.get(i +1).id);
                    ImageView ivChallan2 = (ImageView) challanView2.findViewById(R.id.ivChallan);
                    TextView tvAmount2 = (TextView) challanView2.findViewById(R.id.tvAmount);
                    tvAmount2.setText("₹" + previousChallans.get(i + 1).amount);
                    Glide.with(this).load(previousChallans.get(i + 1).imageVehicle).override(imageWidth, imageWidth).into(ivChallan2);
                    challanView2.setOnClickListener(challansPopupOnClickListener);
                    linearLayout.addView(challanView2);
                }

                if (i + 2 < previousChallans.size()) {
                    View challanView3 = inflater.inflate(R.layout.layout_previous_challan, null);
                    challanView3.setTag(previousChallans.get(i +2).id);
                    ImageView ivChallan3 = (ImageView) challanView3.findViewById(R.id.ivChallan);
                    TextView tvAmount3 = (TextView) challanView3.findViewById(R.id.tvAmount);
                    tvAmount3.setText("₹" + previousChallans.get(i + 2).amount);
                    Glide.with(this).load(previousChallans.get(i + 2).imageVehicle).override(imageWidth, imageWidth).into(ivChallan3);
                    challanView3.setOnClickListener(challansPopupOnClickListener);
                    linearLayout.addView(challanView3);
                }

                llChallansPopup.addView(linearLayout);
            }
        }
        else{
            AppUtils.showToast("No Challans to show", this);
        }
    }

    private void addChallans(String[] strings) {
        List<String> ids = Arrays.asList(strings);
        // The trimmed filter is passed so the adapter keeps the filtered view. The emptiness check
        // uses untrimmed text, so a filter of spaces is sent as an empty string rather than null.
        if(!TextUtils.isEmpty(etViolationFilter.getText().toString())) violationsAdapter.addChallans(ids, etViolationFilter.getText().toString().trim());
        else violationsAdapter.addChallans(ids, null);
    }

    private void removeChallans(String[] strings) {
        List<String> ids = Arrays.asList(strings);
        if(!TextUtils.isEmpty(etViolationFilter.getText().toString())) violationsAdapter.removeChallans(ids, etViolationFilter.getText().toString().trim());
        else violationsAdapter.removeChallans(ids, null);
    }

    private void confirmDiscardPreviousChallan() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Discard previous challans ?");
        alertDialogBuilder.setMessage("You have unsubmitted challans. Do you want to discard them? This operation cannot be undone");
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On OK, a fresh capture starts just as the capture button does before step 4.
                // Entries already in previousChallans are left as they are.
                loadedFrameID = 0;
                processStep = 1;
                originalUri = getImageUri(textureVideo.getBitmap());
                CropImage.activity(originalUri).setAspectRatio(10,12).start(MainActivity.this);
            }
        });
        alertDialogBuilder.setNegativeButton("CANCEL", null);
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void copyChallans() {
        // A shallow snapshot: both lists then refer to the same Challan objects.
        selectedChallansCopy.clear();
        selectedChallansCopy.addAll(selectedChallans);
    }

    private void clearSelectedChallans() {
        // Sets the label directly instead of calling setChallanValue, since the list is being
        // emptied anyway.
        tvChallanValue.setText("Subtotal 0 items : ₹0");
        selectedChallans.clear();
        selectedChallansAdapter.notifyDataSetChanged();
        AppUtils.setListViewHeightBasedOnChildren(lvSelectedChallans, MainActivity.this);
    }

    public Uri getImageUri(Bitmap bitmap) {
        Uri path = Uri.parse("");
        // Always the same file, pic.jpeg, in the external cache, written at JPEG quality 100. On
        // any exception the file Uri is never assigned, and the value set before the try is
        // returned.
        File cachePath = getExternalCacheDir();
        File file = new File(cachePath, "pic.jpeg");
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            path = Uri.fromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    private MediaSource getSource() {
        // Reads video.mp4 from the app's private files, the same name DownloadFile writes through
        // openFileOutput.
        return new FileSource(getFileStreamPath("video.mp4"));
    }

    /**
     * Used for the first playback after a download. It prepares and starts from the beginning,
     * then shows the capture, continue and right-hand controls.
     */
    private void startMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getSource());
            mediaPlayer.setSurface(surfaceVideo);
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            mediaPlayer.start();
            ivCapture.setVisibility(View.VISIBLE);
            ivContinue.setVisibility(View.VISIBLE);
            llMainButtonsRight.setVisibility(View.VISIBLE);
        } catch (IOException | IllegalStateException e) {
            AppUtils.showToast("Video Corrupted", this);
            submitVideo(true, "video corrupted");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the player on the current surface and seeks to mediaPosition without starting it,
     * so the video stays paused at the saved frame.
     */
    private void restartMediaPlayer() {
        try {
            mediaPlayer.release();
            mediaPlayer = null;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getSource());
            mediaPlayer.setSurface(surfaceVideo);
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            mediaPlayer.seekTo(mediaPosition);
            ivCapture.setVisibility(View.VISIBLE);
            ivContinue.setVisibility(View.VISIBLE);
            llMainButtonsRight.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void forwardMedia(int amount) {
        // PRECISE seek mode; the target is clamped to the duration. For example, at 9990 ms of
        // 10000, +33 lands on 10000.
        mediaPlayer.setSeekMode(MediaPlayer.SeekMode.PRECISE);
        int currentPosition = mediaPlayer.getCurrentPosition();
        int totalDuration = mediaPlayer.getDuration();
        int newPosition = currentPosition + amount;
        if (newPosition > totalDuration)
            newPosition = totalDuration;
        mediaPlayer.seekTo(newPosition);
    }

    private void backMedia(int amount) {
        // EXACT seek mode; the target is clamped at zero. For example, at 100 ms, -165 lands on 0.
        mediaPlayer.setSeekMode(MediaPlayer.SeekMode.EXACT);
        int currentPosition = mediaPlayer.getCurrentPosition();
        int newPosition = currentPosition - amount;
        if (newPosition < 0)
            newPosition = 0;
        mediaPlayer.seekTo(newPosition);
    }

    @Override
    public void onChallanSelected(Challan challan, boolean selected) {
        // A deselect removes the first entry with the same id. A select appends without a
        // duplicate check. Either way the list, its height and the subtotal are refreshed.
        if (!selected) {
            for (int i = 0; i < selectedChallans.size(); i++) {
                if (selectedChallans.get(i).id.equals(challan.id)) {
                    selectedChallans.remove(i);
                    break;
                }
            }
        } else {
            selectedChallans.add(challan);
        }
        selectedChallansAdapter.notifyDataSetChanged();
        AppUtils.setListViewHeightBasedOnChildren(lvSelectedChallans, MainActivity.this);
        setChallanValue();
    }

    private void setChallanValue() {
        // Amounts are summed as ints. For example, 100 and 300 over two items show "Subtotal 2
        // items : ₹400".
        int challanValue = 0;
        for (int i = 0; i < selectedChallans.size(); i++) {
            challanValue += selectedChallans.get(i).amount;
        }
        tvChallanValue.setText("Subtotal " + String.valueOf(selectedChallans.size()) + " items : ₹" + String.valueOf(challanValue));
    }

    private void showTutorials() {
        // The first-run flag is written before the overlays appear, not when the tutorial ends.
        appSession.setSpecialistFirstRun();
        flTutorialLayer1.setVisibility(View.VISIBLE);
        flTutorialLayer2.setVisibility(View.VISIBLE);
        flTutorial1.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Crop results are read by step. At step 1 the result is the vehicle image, shown in the
        // left drawer with the offence sections hidden. At step 2 it is the plate image. Other
        // steps ignore it.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                if (processStep == 1) {
                    flShadow.setVisibility(View.VISIBLE);
                    tvSubmit.setVisibility(View.GONE);
                    llActionButtons.setVisibility(View.VISIBLE);
                    tvLeftTitle.setVisibility(View.VISIBLE);
                    tvLeftTitle.setText("CAPTURE VEHICLE");
                    ivVehicle.setVisibility(View.VISIBLE);
                    ivNumberPlate.setVisibility(View.GONE);
                    flNumberPlateContainer.setVisibility(View.GONE);
                    vehicleUri = result.getUri();
                    leftDrawer.setVisibility(View.VISIBLE);
                    ivMap.setVisibility(View.GONE);
                    lvSelectedChallans.setVisibility(View.GONE);
                    tvChallansTitle.setVisibility(View.GONE);
                    tvChallanValue.setVisibility(View.GONE);
                    tvOtherChallansTitle.setVisibility(View.GONE);
                    llPreviousChallans.setVisibility(View.GONE);
                    tvCopyPreviousChallans.setVisibility(View.GONE);
                    Glide.with(this).load(vehicleUri).into(ivVehicle);
                } else if (processStep == 2) {
                    tvLeftTitle.setText("CAPTURE PLATE");
                    ivVehicle.setVisibility(View.GONE);
                    ivNumberPlate.setVisibility(View.VISIBLE);
                    flNumberPlateContainer.setVisibility(View.GONE);
                    numberPlateUri = result.getUri();
                    leftDrawer.setVisibility(View.VISIBLE);
                    ivMap.setVisibility(View.GONE);
                    lvSelectedChallans.setVisibility(View.GONE);
                    tvChallansTitle.setVisibility(View.GONE);
                    tvChallanValue.setVisibility(View.GONE);
                    tvOtherChallansTitle.setVisibility(View.GONE);
                    llPreviousChallans.setVisibility(View.GONE);
                    tvCopyPreviousChallans.setVisibility(View.GONE);
                    Glide.with(this).load(numberPlateUri).into(ivNumberPlate);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // On an error or a cancel at step 2, the flow falls back to step 1, so Done sends
                // the vehicle image to recognition again.
                Exception error = result.getError();
                if (processStep == 2) {
                    processStep = 1;
                }
            } else {
                if (processStep == 2) {
                    processStep = 1;
                }
            }
        }
    }

    public void registerEditText()
    {
    }

    // Hides the custom number plate keyboard
    public void hideCustomKeyboard()
    {
        keyboardView.setVisibility(View.GONE);
        keyboardView.setEnabled(false);
    }

    // Shows the custom keyboard and hides the system soft keyboard
    public void showCustomKeyboard( View v )
    {
        keyboardView.setVisibility(View.VISIBLE);
        keyboardView.setEnabled(true);
        if( v != null ) {
            try {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // returns whether the CustomKeyboard is visible
    public boolean isCustomKeyboardVisible()
    {
        return keyboardView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: keyboard, stats overlay, popup, then exit handling while
        // watching or with the drawers hidden, and otherwise a cancel prompt.
        if (isCustomKeyboardVisible()) {
            hideCustomKeyboard();
        }
        else if(flSessionDetails.getVisibility() == View.VISIBLE) {
            flSessionDetails.setVisibility(View.GONE);
        }
        else if(flChallansPopup.getVisibility() == View.VISIBLE) {
            flChallansPopup.setVisibility(View.GONE);
        }
        else if (processStep == 0 || flShadow.getVisibility() == View.GONE) {
            // Exit needs two presses within two seconds. A LOG-OUT is written unless the idle
            // overlay is showing, since the timer already wrote one.
            if (backPressedOnce) {
                if (llLogout.getVisibility() != View.VISIBLE) saveUserStats("LOG-OUT");
                super.onBackPressed();
            } else {
                backPressedOnce = true;
                AppUtils.showToast("Click back again to exit", this);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            }
        } else {
            confirmCancellation();
        }
    }

    private void confirmCancellation() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Cancel ?");
        alertDialogBuilder.setMessage("This operation cannot be undone");
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Returns to watching and closes the drawers. The current selection stays in the
                // list until the next plate confirmation clears it.
                processStep = 0;
                leftDrawer.setVisibility(View.GONE);
                rightDrawer.setVisibility(View.GONE);
                flShadow.setVisibility(View.GONE);
            }
        });
        alertDialogBuilder.setNegativeButton("CANCEL", null);
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void confirmSubmit() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.layout_submit_video, null);

        final AppCompatRatingBar ratingBar = (AppCompatRatingBar) popupView.findViewById(R.id.rbVideo);
        final EditText etComment = (EditText) popupView.findViewById(R.id.etComment);
        TextView tvCancel = (TextView) popupView.findViewById(R.id.tvCancel);
        TextView tvOk = (TextView) popupView.findViewById(R.id.tvOK);

        etComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit restarts the idle countdown through onUserInteraction.
                onUserInteraction();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                AppUtils.playSound("rating", MainActivity.this);
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.playSound("error", MainActivity.this);
                alertDialog.dismiss();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.playSound("submit_video_confirm", MainActivity.this);
                // A blank comment keeps the previous value, "OK" by default. The rating is read as
                // a float.
                if(!TextUtils.isEmpty(etComment.getText().toString().trim())) videoComment = etComment.getText().toString().trim();
                rating = ratingBar.getRating();
                // With saved frames, one request is sent for each frame that still has ids, and
                // submitVideo runs after the last success. With none, the video is submitted
                // directly.
                if(previousChallans.size() > 0){
                    // A press after a failed batch counts afresh; what was submitted has no ids left.
                    challansToBeSubmitted = 0;
                    challansSubmitted = 0;
                    for (int i = 0; i < previousChallans.size(); i++) {
                        if (previousChallans.get(i).challanIds.size() > 0) challansToBeSubmitted++;
                    }

                    pdLoading.show();
                    for (int i = 0; i < previousChallans.size(); i++) {
                        if(previousChallans.get(i).challanIds.size() > 0) submitChallan(previousChallans.get(i));
                    }
                }
                else {
                    submitVideo(false, null);
                }
            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(popupView);
        alertDialogBuilder.setCancelable(true);
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void confirmTrash() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.layout_bad_video, null);

        final LinearLayout llComments = (LinearLayout) popupView.findViewById(R.id.llComments);
        TextView tvCancel = (TextView) popupView.findViewById(R.id.tvCancel);
        TextView tvOk = (TextView) popupView.findViewById(R.id.tvOK);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.playSound("report_cancel", MainActivity.this);
                alertDialog.dismiss();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> comments = new ArrayList<>();
                // Every child of llComments is cast to a checkbox, and the labels of the checked
                // ones are joined with commas, for example "A,B".
                for (int i = 0; i < llComments.getChildCount(); i++) {
                    AppCompatCheckBox checkBox = (AppCompatCheckBox) llComments.getChildAt(i);
                    if (checkBox.isChecked()) comments.add(checkBox.getText().toString());
                }
                if (comments.size() > 0) {
                    AppUtils.playSound("report_success", MainActivity.this);
                    String commentsStr = TextUtils.join(",", comments);
                    submitVideo(true, commentsStr);
                } else {
                    AppUtils.playSound("error", MainActivity.this);
                    AppUtils.showToast("Please select atleast one comment", MainActivity.this);
                }
            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(popupView);
        alertDialogBuilder.setCancelable(true);
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Downloads the URL in strings[0] into the private video.mp4 while reporting percent progress.
     * The result is "1" on success, "-1" on FileNotFoundException and "0" on any other failure.
     */
    class DownloadFile extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            sbDownloadProgress.setProgress(0);
            sbDownloadProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            int count;
            try {
                URL url = new URL(strings[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // The first connection only supplies the length, and openStream below opens a
                // second one for the data.
                int fileLength = connection.getContentLength();

                InputStream inputStream = new BufferedInputStream(url.openStream(), 8192);
                OutputStream outputStream = openFileOutput("video.mp4", MODE_PRIVATE);

                byte data[] = new byte[1024];
                long total = 0;

                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    // Percent of bytes so far. For example, 500000 of 2000000 bytes gives 25.
                    publishProgress(""+((total*100)/fileLength));
                    outputStream.write(data, 0, count);
                }

                outputStream.flush();
                outputStream.close();
                inputStream.close();

                return "1";
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return "-1";
            }
            catch (Exception e) {
                e.printStackTrace();
                return "0";
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            sbDownloadProgress.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            sbDownloadProgress.setVisibility(View.GONE);
            if(status.equals("1")){
                // Success starts playback, sizes the seek bar to the duration, starts the 10 ms
                // updater and enables the idle countdown.
                videoDownloaded = true;
                startMediaPlayer();
                sbMedia.setMax(mediaPlayer.getDuration());
                llControls.setVisibility(View.VISIBLE);
                ivContinue.setVisibility(View.VISIBLE);
                runOnUiThread(runnable);
                timerInteractionAllowed = true;
                countDownTimer.start();

                if(getIntent() != null){
                    // Restarts pass isFirstInstance as false, so a chain of videos writes only one
                    // LOG-IN.
                    boolean isFirstInstance = getIntent().getBooleanExtra("isFirstInstance", true);
                    if(isFirstInstance) saveUserStats("LOG-IN");
                }
                else{
                    saveUserStats("LOG-IN");
                }

                if (appSession.isSpecialistFirstRun()){
                    // After one second, playback is paused and the tutorial overlays are shown.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
                            showTutorials();
                        }
                    }, 1000);
                }
            }
            else if (status.equals("-1")){
                // A missing video is reported as trash, and on success submitVideo restarts the
                // activity. Other failures only show the refresh button.
                ivRefresh.setVisibility(View.VISIBLE);
                AppUtils.showToast("VIDEO NOT FOUND", MainActivity.this);
                submitVideo(true, "video not found");
            }
            else{
                ivRefresh.setVisibility(View.VISIBLE);
                AppUtils.showToast("ERROR", MainActivity.this);
            }
        }
    }

    private void getViolationVideo() {
        // Posts the specialist, city and offence mapping. On error code "0", Gson yields a
        // LinkedTreeMap from which the instance id and video URL are read, the file name is parsed
        // and the download starts. Any other non-null code shows the refresh button and the server
        // message.
        pdLoading.show();
        RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        String url = "https://backend.example:8443/AppServer/rest/service/getNextViolationVideoForSpecialist";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (pdLoading.isShowing()) pdLoading.dismiss();
                Log.e("RESPONSE::::", response);
                Gson gson = new Gson();
                ServiceResponse serviceResponse = gson.fromJson(response, ServiceResponse.class);
                if (serviceResponse.errorCode != null) {
                    if (serviceResponse.errorCode.equals("0")) {
                        ivRefresh.setVisibility(View.GONE);
                        violationID = ((LinkedTreeMap) serviceResponse.responseObject).get("violationInstanceId").toString();
                        String videoURL = ((LinkedTreeMap) serviceResponse.responseObject).get("violationVideoURL").toString();
                        fetchLatLng(videoURL);
                        new DownloadFile().execute(videoURL);
                    } else {
                        ivRefresh.setVisibility(View.VISIBLE);
                        AppUtils.showToast(serviceResponse.errorMessage, MainActivity.this);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pdLoading.isShowing()) pdLoading.dismiss();
                ivRefresh.setVisibility(View.VISIBLE);
                AppUtils.showToast(error.getLocalizedMessage(), MainActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("specialistId", appSession.getUserId());
                params.put("cityId", appSession.getCityMapping());
                params.put("categoriesMapped", appSession.getOffenceMapping());
                return params;
            }
        };
        // 25-second timeout with one retry, the same policy every request here uses.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    private void submitChallan(final PreviousChallan challan) {
        RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        String url = "https://backend.example:8443/AppServer/rest/service/submitChallan";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("RESPONSE::::", String.valueOf(System.currentTimeMillis()) + "::::" + response);
                Gson gson = new Gson();
                ServiceResponse serviceResponse = gson.fromJson(response, ServiceResponse.class);
                if (serviceResponse.errorCode != null) {
                    if (serviceResponse.errorCode.equals("0")) {
                        // Adds this frame's challan count to the app-wide total and empties its
                        // ids. When the last expected response arrives, the counters and the list
                        // are reset and the video is submitted.
                        App.getInstance().addToChallanCount(challan.challanIds.size());
                        challan.challanIds.clear();
                        challansSubmitted++;
                        if(challansSubmitted == challansToBeSubmitted){
                            challansSubmitted = 0;
                            challansToBeSubmitted = 0;
                            previousChallans.clear();
                            if (pdLoading.isShowing()) pdLoading.dismiss();
                            AppUtils.showToast("Challans successfully submitted for review", MainActivity.this);
                            submitVideo(false, null);
                        }
                    } else {
                        if (pdLoading.isShowing()) pdLoading.dismiss();
                        AppUtils.showToast(serviceResponse.errorMessage, MainActivity.this);
                    }
                } else {
                    if (pdLoading.isShowing()) pdLoading.dismiss();
                    AppUtils.showToast("Server not responding, please try again later", MainActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pdLoading.isShowing()) pdLoading.dismiss();
                AppUtils.showToast(error.getLocalizedMessage(), MainActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Both images share one prefix built from the violation id and the current
                // millisecond, ending "V.jpeg" for the vehicle and "T.jpeg" for the plate.
                String fileNameIdentifier = "screenshot_" + violationID + "_" + String.valueOf(System.currentTimeMillis()) + "_";
                // Stored "id-catId" strings are joined with commas, for example "7-2,9-2".
                String challans = TextUtils.join(",", challan.challanIds);

                Map<String, String> params = new HashMap<>();
                params.put("userId", appSession.getUserId());
                params.put("userType", "specialist");
                params.put("violationID", violationID);
                params.put("vehicleNo", challan.vehicleNumber);
                params.put("challans", challans);
                params.put("amount", challan.amount);
                params.put("fileName1", fileNameIdentifier + "V.jpeg");
                // Both images are read from their stored Uris and Base64-encoded by AppUtils.
                params.put("file1", AppUtils.getBase64FromPath(MainActivity.this, Uri.parse(challan.imageVehicle)));
                params.put("fileName2", fileNameIdentifier + "T.jpeg");
                params.put("file2", AppUtils.getBase64FromPath(MainActivity.this, Uri.parse(challan.imageNumberPlate)));
                params.put("captureTime", challan.captureTime);

                Log.e("REQUEST::::", new JSONObject(params).toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    private void saveChallanDetails(int challanValue, List<String> ids) {
        int position = -1;
        for (int i = 0; i < previousChallans.size(); i++) {
            // The frame is matched by loadedFrameID. A new entry takes the current images, capture
            // time and plate from the tags. An existing entry updates only its amount, ids and
            // buttons, clears isActive and keeps its images and plate.
            if (previousChallans.get(i).id == loadedFrameID) {
                position = i;
                break;
            }
        }
        ArrayList<String> superButtons = getPressedSuperButtons();
        if (position == -1) {
            PreviousChallan previousChallan = new PreviousChallan();
            previousChallan.imageVehicle = vehicleUri.toString();
            previousChallan.imageNumberPlate = numberPlateUri.toString();
            previousChallan.amount = String.valueOf(challanValue);
            previousChallan.captureTime = getCaptureTime();
            previousChallan.vehicleNumber = getNumberPlateFromTags();
            previousChallan.challanIds.addAll(ids);
            previousChallan.superButtons.addAll(superButtons);
            previousChallans.add(previousChallan);
        } else {
            previousChallans.get(position).isActive = false;
            previousChallans.get(position).amount = String.valueOf(challanValue);
            previousChallans.get(position).challanIds.clear();
            previousChallans.get(position).challanIds.addAll(ids);
            previousChallans.get(position).superButtons.clear();
            previousChallans.get(position).superButtons.addAll(superButtons);
        }
    }

    /**
     * A button counts as pressed when its alpha is not 1.0. It is numbered 0 to 4 in the first
     * row, then from 5 and from 10 in the later rows, so the second child of the third row gives
     * "11".
     */
    private ArrayList<String> getPressedSuperButtons() {
        ArrayList<String> pressedButtons = new ArrayList<>();
        LinearLayout ll1 = (LinearLayout) llSuperButtonsContainer.getChildAt(0);
        LinearLayout ll2 = (LinearLayout) llSuperButtonsContainer.getChildAt(1);
        LinearLayout ll3 = (LinearLayout) llSuperButtonsContainer.getChildAt(2);

        for (int i = 0; i < ll1.getChildCount(); i++) {
            if(ll1.getChildAt(i).getAlpha() != 1.0f) pressedButtons.add(String.valueOf(i));
        }

        for (int i = 0; i < ll2.getChildCount(); i++) {
            if(ll2.getChildAt(i).getAlpha() != 1.0f) pressedButtons.add(String.valueOf(5+i));
        }

        for (int i = 0; i < ll3.getChildCount(); i++) {
            if(ll3.getChildAt(i).getAlpha() != 1.0f) pressedButtons.add(String.valueOf(10+i));
        }

        return pressedButtons;
    }

    private String getCaptureTime() {
        float captureTime = 0;
        if (mediaPlayer != null)
            captureTime = (mediaPlayer.getCurrentPosition() / 1000f);
        return String.valueOf(captureTime);
    }

    /**
     * A trash submission sends the given comment and rating 0. A normal one sends videoComment and
     * the stored float rating, for example "3.5".
     */
    private void submitVideo(final boolean isTrash, final String comment) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
        RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        String url = "https://backend.example:8443/AppServer/rest/service/submitVideo";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (pdLoading.isShowing()) pdLoading.dismiss();
                Log.e("RESPONSE::::", response);
                Gson gson = new Gson();
                ServiceResponse serviceResponse = gson.fromJson(response, ServiceResponse.class);
                if (serviceResponse.errorCode != null) {
                    if (serviceResponse.errorCode.equals("0")) {
                        // On success the player and surface are released, and this activity
                        // finishes and starts a fresh instance marked as not the first.
                        AppUtils.showToast(serviceResponse.errorMessage, MainActivity.this);
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        surfaceVideo.release();

                        Intent mainIntent = new Intent(MainActivity.this, MainActivity.class);
                        mainIntent.putExtra("isFirstInstance", false);
                        finish();
                        startActivity(mainIntent);
                    } else {
                        AppUtils.showToast(serviceResponse.errorMessage, MainActivity.this);
                    }
                } else {
                    AppUtils.showToast("Server not responding, please try again later", MainActivity.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pdLoading.isShowing()) pdLoading.dismiss();
                AppUtils.showToast(error.getLocalizedMessage(), MainActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("userId", appSession.getUserId());
                params.put("violationID", violationID);
                if(isTrash) {
                    params.put("trash", "1");
                    params.put("comment", comment);
                    params.put("rating", "0");
                }
                else {
                    params.put("trash", "0");
                    params.put("comment", videoComment);
                    params.put("rating", String.valueOf(rating));
                }
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Sends the stored session log on every destroy, and logSessionDetails clears it after
            // the server accepts it.
            logSessionDetails(appSession.getUserSessionDetails());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Stops the 10 ms updater so it does not keep running after destroy.
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void fetchLatLng(String link) {
        try {
            // Each value is the text between its marker and the next marker in the last path
            // segment. For example, "lat-Alon-Bdt-Cti-D.mp4" gives lat "A", lng "B", date "C" and
            // time "D". On failure lat and lng become empty, and date and time keep whatever was
            // assigned before.
            String fileName = link.split("/")[link.split("/").length - 1];
            lat = fileName.substring(fileName.indexOf("lat-") + 4, fileName.indexOf("lon-"));
            lng = fileName.substring(fileName.indexOf("lon-") + 4, fileName.indexOf("dt-"));
            date = fileName.substring(fileName.indexOf("dt-") + 3, fileName.indexOf("ti-"));
            time = fileName.substring(fileName.indexOf("ti-") + 3, fileName.indexOf(".mp4"));
        } catch (Exception e) {
            e.printStackTrace();
            lat = "";
            lng = "";
        }
    }

    private void saveUserStats(String type) {
        // Builds one "userId&TYPE&yyyy-MM-dd HH:mm:ss" entry and hands it to the session. Nothing
        // is written without a user id.
        if(appSession.getUserId() != null) {
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDate = sdf.format(date);
            String sessionString = appSession.getUserId() + "&" + type + "&" + formattedDate;
            appSession.setUserSessionDetails(sessionString);
        }
    }

    /**
     * The stored entries are cleared only on error code "0". Network errors are ignored, so the
     * entries stay for a later call.
     */
    private void logSessionDetails(final String sessions) {
        RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        String url = "https://backend.example:8443/AppServer/rest/service/logSpecialistSession";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("RESPONSE::::", response);
                Gson gson = new Gson();
                ServiceResponse serviceResponse = gson.fromJson(response, ServiceResponse.class);
                if (serviceResponse.errorCode != null) {
                    if (serviceResponse.errorCode.equals("0")) {
                        appSession.clearUserSessionDetails();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String formattedDate = sdf.format(date);

                Map<String, String> params = new HashMap<>();
                params.put("sessions", sessions);
                Log.e("REQUEST", params.toString());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    private Rect getNumberPlateInitialCropWindowRectangle() {
        // The box is 90% of the image width, a third as tall, and centred. For example, a
        // 1000×1200 image gives a 900×300 box at left 50 and top 450, so the rectangle is (50,
        // 450, 950, 750).
        Pair<Integer, Integer> imageDimension = getImageDimension(vehicleUri);
        float imageHeight = imageDimension.first;
        float imagewidth = imageDimension.second;
        float boxWidth = imagewidth * 0.9f;
        float boxHeight = boxWidth / 3.0f;
        int left = (int) ((imagewidth - boxWidth) / 2.0f);
        int top = (int) ((imageHeight - boxHeight) / 2.0f);
        int right = left + (int) boxWidth;
        int bottom = top + (int) boxHeight;
        return new Rect(left, top, right, bottom);
    }

    private Pair<Integer, Integer> getImageDimension(Uri uri) {
        // inJustDecodeBounds reads only the size, without decoding pixels. The pair is returned as
        // (height, width), in that order.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(uri.getPath()).getAbsolutePath(), options);
        Integer imageHeight = options.outHeight;
        Integer imageWidth = options.outWidth;
        return new Pair<>(imageHeight, imageWidth);
    }

    /**
     * On error code "0", the four strings from the response fill the stats overlay. Any other code
     * shows "NA" and zeros. The violation id is sent only once one is set.
     */
    private void fetchSpecialistDetails() {
        pdLoading.show();
        RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        String url = "https://backend.example:8443/AppServer/rest/service/getSpecialistDetails";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (pdLoading.isShowing()) pdLoading.dismiss();
                Log.e("RESPONSE::::", response);
                Gson gson = new Gson();
                ServiceResponse serviceResponse = gson.fromJson(response, ServiceResponse.class);
                if (serviceResponse.errorCode != null) {
                    if (serviceResponse.errorCode.equals("0")) {
                        String address = (String) ((LinkedTreeMap) serviceResponse.responseObject).get("address");
                        String videos = (String) ((LinkedTreeMap) serviceResponse.responseObject).get("videos");
                        String challans = (String) ((LinkedTreeMap) serviceResponse.responseObject).get("challans");
                        String sessions = (String) ((LinkedTreeMap) serviceResponse.responseObject).get("sessions");

                        showInfoPopup(address, videos, challans, sessions);
                    } else {
                        showInfoPopup("NA", "0,0,0,0,0", "0,0,0,0,0", "0,0,0,0");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (pdLoading.isShowing()) pdLoading.dismiss();
                AppUtils.showToast(error.getLocalizedMessage(), MainActivity.this);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("specialistID", appSession.getUserId());
                if(!(violationID == null || TextUtils.isEmpty(violationID))) params.put("violationID", violationID);
                params.put("startTime", String.valueOf(App.getInstance().getStartTime()));
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    private void registerGCMService() {
        Log.e("DOWNLOAD_SERVICE::::", "service initiated");
        GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(this);
        // A one-off task that may run within the first ten seconds, needs an unmetered network and
        // does not need charging.
        OneoffTask task = new OneoffTask.Builder().setService(GCMDownloadService.class).setTag("gcm_download_service").setExecutionWindow(0, 10).setRequiredNetwork(Task.NETWORK_STATE_UNMETERED).setRequiresCharging(false).build();
        gcmNetworkManager.schedule(task);
    }

    /**
     * Posts the Base64 vehicle crop. On error code "0", the first result's plate fills the tags
     * and its corner points crop the plate. Any other code, or a parse failure such as an empty
     * result list, falls back to manual cropping with continuous input on.
     */
    private void getNumberPlate() {
        pdLoading.show();
        continuousNumberPlateInputAllowed = false;
        RequestQueue requestQueue = VolleySingleton.getInstance(this).getRequestQueue();
        String url = "https://backend.example:8443/AppServer/rest/service/recognizeNumberPlate";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (pdLoading.isShowing()) pdLoading.dismiss();
                Log.e("RESPONSE::::", response);
                try {
                    JSONObject object = new JSONObject(response);
                    // optString returns an empty string, not null, for a missing key, so a missing
                    // code reaches the non-"0" branch.
                    String errorCode = object.optString("errorCode");
                    if (errorCode != null) {
                        if (errorCode.equals("0")) {
                            JSONObject result = new JSONObject(object.optString("responseObject")).optJSONArray("results").getJSONObject(0);
                            String plate = result.optString("plate");
                            setNumberPlateTags(plate);
                            JSONArray coordinates = result.optJSONArray("coordinates");
                            moveToProcessStep3(coordinates);
                        }
                        else {
                            continuousNumberPlateInputAllowed = true;
                            moveToProcessStep2();
                        }
                    }
                    else {
                        continuousNumberPlateInputAllowed = true;
                        moveToProcessStep2();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continuousNumberPlateInputAllowed = true;
                    moveToProcessStep2();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error leaves the flow at step 1 with a toast, so Done can retry
                // recognition.
                if (pdLoading.isShowing()) pdLoading.dismiss();
                AppUtils.showToast(error.getLocalizedMessage(), MainActivity.this);
                continuousNumberPlateInputAllowed = true;
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("userId", appSession.getUserId());
                params.put("imageBytes", AppUtils.getBase64FromPath(MainActivity.this, vehicleUri));
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    private void moveToProcessStep2() {
        AppUtils.showToast("Couldn't detect number plate, please try manually", MainActivity.this);
        processStep = 2;
        // The crop screen opens on the vehicle image with a centred plate-shaped box.
        CropImage.activity(vehicleUri).setInitialCropWindowRectangle(getNumberPlateInitialCropWindowRectangle()).start(MainActivity.this);
    }

    private void moveToProcessStep3(final JSONArray coordinates) {
        // At least four points are needed. Step 3 is set before cropping, and any crop failure
        // falls back to step 2.
        if(coordinates != null && coordinates.length() > 3) {
            try {
                processStep = 3;
                tvLeftTitle.setText("ENTER REGISTRATION PLATE");
                flNumberPlateContainer.setVisibility(View.VISIBLE);
                ivVehicle.setVisibility(View.GONE);
                ivNumberPlate.setVisibility(View.VISIBLE);
                cropNumberPlateFromVehicleImage(coordinates);
            } catch (Exception e) {
                e.printStackTrace();
                moveToProcessStep2();
            }
        }
        else {
            moveToProcessStep2();
        }
    }

    private void cropNumberPlateFromVehicleImage(final JSONArray coordinates) throws Exception {
        Bitmap vehicleImage = MediaStore.Images.Media.getBitmap(getContentResolver(), vehicleUri);

        // Point 0 gives the top-left corner, point 1 the right edge and point 2 the bottom edge.
        // For example, (100,200), (400,200) and (400,280) give a 300×80 region at (100,200).
        // Bitmap.createBitmap throws when the region falls outside the image.
        int x = coordinates.getJSONObject(0).optInt("x");
        int y = coordinates.getJSONObject(0).optInt("y");
        int width = coordinates.getJSONObject(1).optInt("x") - x;
        int height = coordinates.getJSONObject(2).optInt("y") - y;

        Bitmap plateImage = Bitmap.createBitmap(vehicleImage, x, y, width, height);
        numberPlateUri = getUriFromBitmap(plateImage);
        Glide.with(MainActivity.this).load(numberPlateUri).into(ivNumberPlate);
    }

    private Uri getUriFromBitmap(Bitmap bitmap) {
        // The file location comes from AppUtils. The Uri is returned even when writing fails.
        Uri outputFileUri = AppUtils.getOutputUri(this);
        try {
            File f = new File(outputFileUri.getPath());
            FileOutputStream fileOutputStream = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputFileUri;
    }

    private void setNumberPlateTags(String number) {
        tagContainerLayout.removeAllTags();
        // The split happens between every pair of characters, so "KA01" becomes "K", "A", "0",
        // "1". Shorter plates are padded with "*" to ten tags, and longer ones are kept whole.
        String[] numberTags = number.split("(?!^)");
        for (int i = 0; i < numberTags.length; i++) {
            tagContainerLayout.addTag(numberTags[i]);
        }
        if(numberTags.length < 10){
            for (int i = 0; i < 10 - numberTags.length; i++) {
                tagContainerLayout.addTag("*");
            }
        }
        selectTag(-1);
    }

    private void clearNumberPlateTags() {
        tagContainerLayout.removeAllTags();
        // Resets to exactly ten "*" tags, all in the default colours.
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            tags.add("*");
        }
        List<int[]> colors = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            final int[] color = {Color.parseColor("#33F44336"), Color.parseColor("#88F44336"), Color.parseColor("#666666")};
            colors.add(color);
        }
        tagContainerLayout.setTags(tags, colors);
    }

    private String getNumberPlateFromTags() {
        String number = "";
        List<String> tags = tagContainerLayout.getTags();
        for (int i = 0; i < tags.size(); i++) {
            // Empty tags are skipped, and "*" placeholders are kept.
            if(!TextUtils.isEmpty(tags.get(i))) number += tags.get(i);
        }
        return number;
    }

    private void selectTag(int position) {
        List<int[]> colors = new ArrayList<>();
        List<String> tags = tagContainerLayout.getTags();
        for (int i = 0; i < tags.size(); i++) {
            int[] color;
            // The tag at position gets the highlight colours and every other tag the default ones.
            // -1 highlights none.
            if(i != position){
                color = new int[]{Color.parseColor("#33F44336"), Color.parseColor("#88F44336"), Color.parseColor("#666666")};
            }
            else{
                color = new int[]{Color.parseColor("#33FFFFFF"), Color.parseColor("#88FFFFFF"), Color.parseColor("#000000")};
            }
            colors.add(color);
        }
        tagContainerLayout.removeAllTags();
        tagContainerLayout.setTags(tags, colors);
    }

    private void logUser(String userId) {
        // Tags crash reports with the user id.
        Crashlytics.setUserIdentifier(userId);
    }

    private void setSuperButtons() {
        LinearLayout ll1 = (LinearLayout) llSuperButtonsContainer.getChildAt(0);
        LinearLayout ll2 = (LinearLayout) llSuperButtonsContainer.getChildAt(1);
        LinearLayout ll3 = (LinearLayout) llSuperButtonsContainer.getChildAt(2);

        // Every button is first disabled and tinted, then enabled and untinted by category. For
        // example, mapping "2,5" enables buttons 2, 4, 5, 8, 10, 11, 13 and 14. Button 8 is
        // enabled by either category 1 or 2.
        for (int i = 0; i < ll1.getChildCount(); i++) {
            ll1.getChildAt(i).setEnabled(false);
            ((ImageView)ll1.getChildAt(i)).setColorFilter(Color.parseColor("#C8FFFFFF"));
        }

        for (int i = 0; i < ll2.getChildCount(); i++) {
            ll2.getChildAt(i).setEnabled(false);
            ((ImageView)ll2.getChildAt(i)).setColorFilter(Color.parseColor("#C8FFFFFF"));
        }

        for (int i = 0; i < ll3.getChildCount(); i++) {
            ll3.getChildAt(i).setEnabled(false);
            ((ImageView)ll3.getChildAt(i)).setColorFilter(Color.parseColor("#C8FFFFFF"));
        }

        List<String> allowedCategories = Arrays.asList(appSession.getOffenceMapping().split(","));
        if(allowedCategories.contains("1")){
            ivSuperButton1.setEnabled(true); // 49
            // A fully transparent tint has no visible effect.
            ivSuperButton1.setColorFilter(Color.TRANSPARENT);

            ivSuperButton3.setEnabled(true); // 48,50
            ivSuperButton3.setColorFilter(Color.TRANSPARENT);

            ivSuperButton7.setEnabled(true); // 135
            ivSuperButton7.setColorFilter(Color.TRANSPARENT);

            ivSuperButton8.setEnabled(true); // 46, 45
            ivSuperButton8.setColorFilter(Color.TRANSPARENT);

            ivSuperButton15.setEnabled(true); // 51
            ivSuperButton15.setColorFilter(Color.TRANSPARENT);

            ivSuperButton18.setEnabled(true); // 62
            ivSuperButton18.setColorFilter(Color.TRANSPARENT);
        }

        if(allowedCategories.contains("2")){
            ivSuperButton2.setEnabled(true); // 1
            ivSuperButton2.setColorFilter(Color.TRANSPARENT);

            ivSuperButton4.setEnabled(true); // 38
            ivSuperButton4.setColorFilter(Color.TRANSPARENT);

            ivSuperButton8.setEnabled(true); // 46, 45
            ivSuperButton8.setColorFilter(Color.TRANSPARENT);

            ivSuperButton10.setEnabled(true); // 63
            ivSuperButton10.setColorFilter(Color.TRANSPARENT);

            ivSuperButton13.setEnabled(true); // 3
            ivSuperButton13.setColorFilter(Color.TRANSPARENT);

            ivSuperButton14.setEnabled(true); // 71
            ivSuperButton14.setColorFilter(Color.TRANSPARENT);
        }

        if(allowedCategories.contains("3")){
            ivSuperButton6.setEnabled(true); // 90
            ivSuperButton6.setColorFilter(Color.TRANSPARENT);

            ivSuperButton12.setEnabled(true); // 14
            ivSuperButton12.setColorFilter(Color.TRANSPARENT);

            ivSuperButton16.setEnabled(true); // 12
            ivSuperButton16.setColorFilter(Color.TRANSPARENT);

            ivSuperButton17.setEnabled(true); // 96
            ivSuperButton17.setColorFilter(Color.TRANSPARENT);
        }

        if(allowedCategories.contains("5")){
            ivSuperButton5.setEnabled(true); // 99
            ivSuperButton5.setColorFilter(Color.TRANSPARENT);

            ivSuperButton11.setEnabled(true); // 106
            ivSuperButton11.setColorFilter(Color.TRANSPARENT);
        }

        if(allowedCategories.contains("6")){
            ivSuperButton9.setEnabled(true); // 11
            ivSuperButton9.setColorFilter(Color.TRANSPARENT);
        }
    }
}
