/*
 * Drives MediaRecorder for the whole life of the activity. onCreate keeps the GPS fix, and
 * recording starts only in surfaceCreated, once the preview surface exists. saveRecording is the
 * one path that ends a recording: it stops the recorder, stores the row, and frees the recorder
 * and camera. It returns at once when the recorder is null, so back, the ENTER long press, onPause
 * and surfaceDestroyed may each call it in any order, and only the first call does any work.
 */
package com.quatatro.nayan.activities;

import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.TextView;

import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;
import com.quatatro.nayan.database.DB;
import com.quatatro.nayan.receivers.GPSTracker;
import com.quatatro.nayan.utils.AppUtils;

import java.io.File;
import java.util.Calendar;

/**
 * Records one continuous video from the chosen camera into DCIM/NAYAN until ENTER is long-pressed
 * again or back is pressed, then stores its videodata row and returns to the recording screen.
 * Without a GPS fix nothing starts.
 */
public class FullRecordingActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    private AppSession appSession;
    private TextView tvStatus;
    private Camera camera;
    private MediaRecorder recorder;
    private String lat, lon, fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_full_recording);
        appSession = new AppSession(this);
        tvStatus = (TextView) findViewById(R.id.tvStatus);
        Location location = new GPSTracker(this).getLocation();
        // Returning before the surface callback is added means surfaceCreated never runs, so no
        // camera is opened and lat and lon stay null.
        if (location == null) {
            AppUtils.showToast("Wait till GPS is set!", this);
            backToRecording();
            return;
        }
        lat = String.valueOf(location.getLatitude());
        lon = String.valueOf(location.getLongitude());
        ((SurfaceView) findViewById(R.id.svPreview)).getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Calendar now = Calendar.getInstance();
        // The coordinates have no separator before the next tag: lat 12.5 and lon 77.25 put
        // "-lat-12.5lon-77.25dt-" in the name, followed by the date and time parts.
        fileName = "pol-" + appSession.getUserId() + "-lat-" + lat + "lon-" + lon
                + "dt-" + DateFormat.format("MM-dd-yy", now) + "ti-" + DateFormat.format("HH-mm-ss", now) + ".mp4";
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "NAYAN");
        folder.mkdirs();
        try {
            camera = openCamera();
            // The camera must be unlocked before MediaRecorder.setCamera can take it over.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // MediaRecorder needs this order: the source, then the output format, then the encoder
            // and its settings, then prepare and start.
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoEncodingBitRate(6000000);
            recorder.setVideoFrameRate(30);
            recorder.setVideoSize(1280, 720);
            recorder.setOutputFile(new File(folder, fileName).getPath());
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.prepare();
            recorder.start();
            tvStatus.setText("Recording… long-press ENTER or press back to stop");
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast("Recording failed", this);
            // A failure at any step frees whatever was already made, so the camera is not left
            // held.
            release();
            backToRecording();
        }
    }

    private Camera openCamera() {
        if (appSession.getCameraType().equals("FRONTCAM")) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                // The first front-facing camera is used; when there is none, or the type is
                // anything else, Camera.open gives the default camera.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return Camera.open(i);
            }
        }
        return Camera.open();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        saveRecording();
    }

    /**
     * Stops the recorder and stores the clip's row, as RecordingActivity's captures do.
     */
    private void saveRecording() {
        // A null recorder means the recording was already saved or never started, so repeated
        // calls do nothing.
        if (recorder == null) return;
        try {
            // stop throws a RuntimeException when no valid data was recorded, as right after
            // start; no row is stored then.
            recorder.stop();
            new DB(this).addVideoData(lat, lon, "", "", appSession.getUserId(), fileName);
            AppUtils.showToast("Recording saved", this);
        } catch (RuntimeException e) {
            e.printStackTrace();
            AppUtils.showToast("Recording failed", this);
        }
        release();
    }

    private void release() {
        // The recorder is released before the camera because it holds the unlocked camera until
        // then.
        if (recorder != null) recorder.release();
        recorder = null;
        if (camera != null) camera.release();
        camera = null;
    }

    private void backToRecording() {
        startActivity(new Intent(this, RecordingActivity.class));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // startTracking makes the system call onKeyLongPress when ENTER is held; returning
            // true also swallows short presses.
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            saveRecording();
            backToRecording();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        saveRecording();
        backToRecording();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the recording, so a pause never leaves the camera or recorder
        // held.
        saveRecording();
    }
}
