/*
 * Runs a camera screen that keeps drawing preview frames into an encoder and, on a trigger, saves
 * a clip named after the user, GPS position and time, stores it in the local database and reports
 * it to a web service. Camera frames reach a SurfaceTexture; onFrameAvailable posts to
 * MainHandler, whose drawFrame on the UI thread draws each frame to the SurfaceView and, unless a
 * save is running, to the encoder surface. Triggers are a double tap on the layout, the volume-up
 * key, or a repeating loop that spends mana, and each waits 7 seconds before capture. onResume
 * must open the camera before surfaceCreated builds the EGL objects, and onPause tears all of them
 * down. The encoder reports the finished save back through MainHandler, which ends the recording
 * and may schedule the next loop run.
 */
package com.quatatro.nayan.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;
import com.quatatro.nayan.VideoUtils.CameraUtils;
import com.quatatro.nayan.VideoUtils.EglCore;
import com.quatatro.nayan.VideoUtils.EyseEncoder;
import com.quatatro.nayan.VideoUtils.FullFrameRect;
import com.quatatro.nayan.VideoUtils.Texture2dProgram;
import com.quatatro.nayan.VideoUtils.WindowSurface;
import com.quatatro.nayan.background.GCMUploadService;
import com.quatatro.nayan.background.RecordingService;
import com.quatatro.nayan.database.DB;
import com.quatatro.nayan.receivers.ConnectivityReceiver;
import com.quatatro.nayan.receivers.GPSTracker;
import com.quatatro.nayan.utils.AppUtils;
import com.quatatro.nayan.views.AspectFrameLayout;
import com.quatatro.nayan.webservice.VolleySingleton;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the surface, frame, layout-gesture and sensor listener all at once, so every callback
 * below reads and writes the same recording flags on this instance.
 */
public class RecordingActivity extends Activity implements SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener, AspectFrameLayout.Callback,SensorEventListener{

    public static final String TAG = "VIDEO_RECORDER";
    private static final long INTERVAL = 10000, FASTEST_INTERVAL = 5000;
    /**
     * Used both as the preview size requested in onResume and as the first size tried for the
     * encoder in surfaceCreated.
     */
    private static int VIDEO_WIDTH = 1920;
    private static int VIDEO_HEIGHT = 1080;
    /**
     * Passed to openCamera, which multiplies it by 1000 before asking CameraUtils for a fixed
     * preview rate.
     */
    private static int PREVIEW_FPS = 30;
    // Fallback dimensions if the encoder rejects the primary ones
    private static int VIDEO_WIDTH_2 = 1020;
    private static int VIDEO_HEIGHT_2 = 720;

    private ImageView ivLoop,ivService,ivCamera,ivProfile;
    private ToggleButton tbTransparency;
    private AlertDialog alert;
    private Timer timer;
    /**
     * isNearToBody follows the proximity sensor; isClickerTapped is set by the volume-up key and
     * cleared again by doubleTapped or onPause so it cannot block a later trigger.
     */
    private boolean isNearToBody=false,isClickerTapped = false;
    /**
     * Separate from mHandler so onPause can remove every delayed capture and loop restart with one
     * removeCallbacksAndMessages call without touching frame messages.
     */
    private Handler tHandler = new Handler();
    private MainHandler mHandler;
    private Camera camera;
    private EyseEncoder encoder;            // Takes Eyse frames and muxes them into one mp4 file.
    private File outputFile;                // Video file to create.
    /**
     * True from capture until fileSaveComplete; while it is set drawFrame stops feeding the
     * encoder and a second capture is refused.
     */
    private boolean fileSaveInProgress;
    private int encoderWidth, encoderHeight;    // The size the encoder was set up at.

    // Control of overall activity.  This goes from false to true, then back to false again.
    private boolean isRecording = false;
    /**
     * Preview rate in frames per second times 1000, as returned by CameraUtils; surfaceCreated
     * divides it by 1000 for the encoder, so 30000 becomes 30.
     */
    private int cameraPreviewThousandFps;

    private EglCore eglCore;
    private SurfaceView sv;
    private WindowSurface displaySurface;
    private WindowSurface encoderSurface;
    private SurfaceTexture cameraTexture;           // receives the output from the camera preview
    private FullFrameRect fullFrameRect;
    private Sensor proximity;
    private SensorManager sensorManager;

    /**
     * Reused on every frame to hold the SurfaceTexture transform, so drawFrame allocates nothing
     * per frame.
     */
    private final float[] mTmpMatrix = new float[16];
    private int textureID;
    private int frameNum;
    private float secondsOfVideo;
    private AppSession appSession;
    private Location mCurrentLocation;
    private Double lat,lon;
    private LocationManager locationManager;
    private GPSTracker gpsTracker;
    private View viewAlert;

    /**
     * isRecurringRecordOn is flipped only by the ivLoop click handler; other code calls
     * ivLoop.performClick() to turn it off so the icon stays in step.
     */
    private boolean isRecurringRecordOn,isVideoCaptured;
    private final String FRONT_CAM = "FRONTCAM",BACK_CAM="BACKCAM";
    String fileName;
    private String camSelection;
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 54;
    /**
     * Proximity readings from -4 to 4 inclusive count as near the body; the sensor reports
     * distance in centimetres.
     */
    private static final int SENSOR_SENSITIVITY = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays; the full-screen
        // flag hides the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_recording);
        FrameLayout flRoot = (FrameLayout)findViewById(R.id.flRoot);
        flRoot.requestFocus();
        appSession = new AppSession(RecordingActivity.this);

        // Read once here; switching cameras stores the new choice and restarts the activity rather
        // than changing this field.
        camSelection = appSession.getCameraType();
        tbTransparency = (ToggleButton) findViewById(R.id.tbTransparency);
        viewAlert = findViewById(R.id.viewAlert);
        ivProfile = (ImageView) findViewById(R.id.ivProfile);

        gpsTracker = new GPSTracker(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without GPS no clip can be named, so the user is sent to location settings or, on No,
        // the screen closes; the dialog is kept in alert so onPause can dismiss it.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final String action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
            final String message = "Please enable GPS";
            builder.setMessage(message).setCancelable(false)
                    .setPositiveButton("Yes",new DialogInterface.OnClickListener(){
                        public void onClick(@SuppressWarnings("unused") final DialogInterface d, @SuppressWarnings("unused") final int id){
                            Intent intent = new Intent(action);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("No",new DialogInterface.OnClickListener(){
                        public void onClick(final DialogInterface d, @SuppressWarnings("unused") final int id){
                            finish();
                        }
                    });
            alert = builder.create();
            alert.show();
        }

        sv = (SurfaceView) findViewById(R.id.svVideo);
        // Restores the saved transparency choice before the listener below is attached, so
        // restoring does not write the setting back.
        if (appSession.getTransparency()){
            tbTransparency.setChecked(true);
            setTransparent(true);
        } else {
            tbTransparency.setChecked(false);
            setTransparent(false);
        }
        SurfaceHolder sh = sv.getHolder();
        // Registering here makes surfaceCreated run once the view has a surface, which is when the
        // EGL context and encoder can be built.
        sh.addCallback(this);

        // Set up the handler that will process messages coming in from other threads.
        mHandler = new MainHandler(this);

        // Configure the button that controls automatic recording.
        ivLoop = (ImageView) findViewById(R.id.ivLoop);
        ivLoop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the loop off only clears the flag; a pending capture still runs because
                // doubleTapped copied the flag when it was triggered.
                if (isRecurringRecordOn){
                    ivLoop.setImageResource(R.drawable.ic_loop);
                    isRecurringRecordOn = false;
                } else {
                    // Starting the loop costs mana up front and begins the first recording at
                    // once. Turning it off lets a recording under way finish.
                    if (appSession.getMana() >= 10) {
                        deductMana();
                        ivLoop.setImageResource(R.drawable.ic_cancel);
                        isRecurringRecordOn = true;
                        doubleTapped(false);
                    } else {
                        AppUtils.showToast("Not enough mana",RecordingActivity.this);
                    }
                }
            }
        });
        // Queued once after 1.5 seconds; MainHandler accepts this message and takes no action for
        // it.
        mHandler.sendEmptyMessageDelayed(MainHandler.MSG_BLINK_TEXT, 1500);
        fileName = "";


        secondsOfVideo = 0.0f;
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // adjustMana runs before setTimer so mana earned while away is credited before the
        // periodic timer starts adding more.
        setCameraSelectionButton();
        setServiceButton();
        registerGCMService();
        adjustMana();
        setTimer();
        tbTransparency.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persisted first so a later restart, such as a camera switch, shows the same
                // mode.
                appSession.setTransparency(isChecked);
                setTransparent(isChecked);
            }
        });

        ivProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing first lets onPause release the camera and encoder before the driver
                // screen takes over.
                Intent driver = new Intent(RecordingActivity.this,DriverActivity.class);
                finish();
                startActivity(driver);
            }
        });
    }



    private void setServiceButton() {
        ivService = (ImageView) findViewById(R.id.ivService);
        ivService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From Android M the overlay permission must be granted before the background
                // RecordingService starts; the answer arrives in onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(!Settings.canDrawOverlays(RecordingActivity.this)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
                    }else{
                       initializeService();
                    }
                } else {
                    initializeService();
                }
            }
        });
    }

    /**
     * Hands recording over to RecordingService and closes this screen, but only when no clip is
     * being recorded, because finishing would tear down the encoder mid-save.
     */
    private void initializeService() {
        if (!isRecording){
            Intent svcIntent = new Intent(this,RecordingService.class);
            startService(svcIntent);
            finish();
        } else {
            // Switches the loop off so that, once the current recording finishes, no new one
            // begins and the user can leave.
            if (isRecurringRecordOn) ivLoop.performClick();
            AppUtils.showToast("Please wait for recording to finish",this);
        }
    }

    private void setCameraSelectionButton() {
        ivCamera = (ImageView) findViewById(R.id.ivCamera);
        // The icon shows the camera that a tap will switch to, the opposite of the one in use.
        if (camSelection.equals(FRONT_CAM)){
            ivCamera.setImageResource(R.drawable.ic_camera_rear);
        } else {
            ivCamera.setImageResource(R.drawable.ic_camera_front);
        }
        ivCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camSelection.equals(FRONT_CAM)) {
                    appSession.setCameraType(BACK_CAM);
                } else {
                    appSession.setCameraType(FRONT_CAM);
                }
                // The camera is chosen only in openCamera, so the choice takes effect by starting
                // a fresh instance of this activity and finishing the current one.
                Intent record = new Intent(RecordingActivity.this,RecordingActivity.class);
                startActivity(record);
                finish();
            }
        });
    }

    @Override   // SurfaceTexture.OnFrameAvailableListener; called on arbitrary thread
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Only forwards the event: drawing must happen on the thread that owns the EGL context,
        // which is the UI thread where mHandler was created.
        mHandler.sendEmptyMessage(MainHandler.MSG_FRAME_AVAILABLE);
    }

    @Override   // SensorEventListener
    public void onSensorChanged(SensorEvent event) {
        // A proximity reading within SENSOR_SENSITIVITY means the phone is against the body.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // For example, a reading of 0 cm sets isNearToBody to true, and a reading of 5 cm sets
            // it to false.
            isNearToBody = event.values[0] >= -SENSOR_SENSITIVITY && event.values[0] <= SENSOR_SENSITIVITY;
        }
    }

    @Override   // SensorEventListener
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated holder=" + holder);

        // Set up everything that requires an EGL context.
        //
        // We had to wait until we had a surface because you can't make an EGL context current
        // without one, and creating a temporary 1x1 pbuffer is a waste of time.
        //
        // The display surface that we use for the SurfaceView, and the encoder surface we
        // use for video, use the same EGL context.
        eglCore = new EglCore(null, 1);
        // The display surface is made current first because the texture and shader program below
        // need a current EGL context.
        displaySurface = new WindowSurface(eglCore, holder.getSurface(), false);
        displaySurface.makeCurrent();

        fullFrameRect = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        textureID = fullFrameRect.createTextureObject();
        // The camera preview is delivered into this external texture, and its frame callback
        // drives drawFrame.
        cameraTexture = new SurfaceTexture(textureID);
        cameraTexture.setOnFrameAvailableListener(this);

        Log.d(TAG, "starting camera preview");
        try {
            // camera must already have been opened by onResume; a failure to attach the texture is
            // rethrown unchecked and stops the activity.
            camera.setPreviewTexture(cameraTexture);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        camera.startPreview();

        try {
            // The first attempt uses full HD; the frame rate argument is the preview rate chosen
            // in openCamera, divided back down to frames per second.
            encoder = new EyseEncoder(this, VIDEO_WIDTH, VIDEO_HEIGHT, 6000000,
                    cameraPreviewThousandFps / 1000, 11, mHandler);
            encoderWidth = VIDEO_WIDTH;
            encoderHeight = VIDEO_HEIGHT;
        }
        catch(Exception e)
        {
            //failsafe
            try {

                // If the encoder refuses the first size, the fallback size is tried; encoderWidth
                // and encoderHeight record whichever size succeeded so drawFrame sets a matching
                // viewport.
                encoder = new EyseEncoder(this, VIDEO_WIDTH_2, VIDEO_HEIGHT_2, 6000000,
                         cameraPreviewThousandFps / 1000, 11, mHandler);
                encoderWidth = VIDEO_WIDTH_2;
                encoderHeight = VIDEO_HEIGHT_2;
            }
            catch(Exception e2)
            {
                throw new RuntimeException(e2);
            }
        }

        // Shares eglCore with the display surface so one texture can be drawn to both; this is the
        // encoder's own input surface.
        encoderSurface = new WindowSurface(eglCore, encoder.getInputSurface(), true);
    }

    @Override   // SurfaceHolder.Callback
    public void surfaceChanged(SurfaceHolder sfh, int format, int width, int height) {
    }

    @Override   // SurfaceHolder.Callback
    public void surfaceDestroyed(SurfaceHolder holder) {
     }

    @Override
    public void doubleTapped(final boolean isDoubleTapped) {
        if (!isRecording && spaceAvailable()) {
            showAlert(true);
            // A double tap away from the body while the loop runs turns the loop off, and the tap
            // is then treated as a plain double tap: the loop flag is now false, so the second
            // case below matches.
            if (isDoubleTapped && !isNearToBody && !isClickerTapped){
                if (isRecurringRecordOn) ivLoop.performClick();
            }
            isRecording = true;
            // The three accepted cases are: loop running with no tap or key, a double tap away
            // from the body with the loop off, and the volume-up key with the loop off. Only the
            // double tap plays a sound here, because the key handler and the loop restart play
            // their own.
            if ((isRecurringRecordOn && !isDoubleTapped && !isClickerTapped) ||
                    (!isRecurringRecordOn && isDoubleTapped && !isNearToBody && !isClickerTapped) ||
                    !isRecurringRecordOn && !isDoubleTapped && isClickerTapped)
            {
                if (!isRecurringRecordOn && isDoubleTapped && !isNearToBody && !isClickerTapped){
                    AppUtils.playSound("recording", RecordingActivity.this);
                }
                AppUtils.showToast("Recording started!", RecordingActivity.this);
            }
            // capture runs 7 seconds after the trigger, and only for the same three trigger
            // combinations, as they were at the trigger: the loop switched off during the wait
            // still lets its recording finish. The clicker flag is consumed here.
            final boolean isLoopOn = isRecurringRecordOn, isClicker = isClickerTapped, isNear = isNearToBody;
            // With the values copied above, the Runnable decides after 7000 ms using the state at
            // the time of the trigger. For example, a loop trigger at time 0 captures at 7 s even
            // if the loop was switched off at 3 s.
            tHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isDoubleTapped && !isClicker && isLoopOn){
                        capture();
                    } else if (!isNear && !isClicker && !isLoopOn && isDoubleTapped) {
                        capture();
                    } else if (!isDoubleTapped && isClicker && !isLoopOn) {
                        // The key press is consumed only when its own capture runs, so a second
                        // key press during the wait cannot start another one.
                        isClickerTapped = false;
                        capture();
                    } else {
                        // No trigger matched, such as a double tap against the body: nothing is
                        // saved, so the attempt is rolled back to allow the next trigger.
                        isRecording = false;
                        // isRecording was set and the alert was shown at trigger time; both are
                        // reset here because no file save will reach fileSaveComplete.
                        showAlert(false);
                    }
                }
            }, 7000);

        } else if (!isRecording) {
            // Refused for storage: the clicker flag must not block the next trigger.
            isClickerTapped = false;
        }
    }

    private void capture() {
        // A second capture during a save is only logged, and the save already running finishes
        // normally.
        if (fileSaveInProgress) {
            Log.w(TAG, "HEY: file save is already in progress");

        } else {

            fileSaveInProgress = true;


                // A missing GPS fix means no file name, so every flag set by the trigger is rolled
                // back here, just as fileSaveComplete would do.
                if(gpsTracker.getLocation() == null)
                {
                    AppUtils.showToast("Wait till GPS is set!", RecordingActivity.this);
                    // Nothing will be saved, so let the next capture go ahead.
                    fileSaveInProgress = false;
                    isRecording = false;
                    showAlert(false);
                }
                else {


                    lat = gpsTracker.getLocation().getLatitude();
                    lon = gpsTracker.getLocation().getLongitude();
                    // The name joins the user id, latitude, longitude, date and time, and then
                    // adds whatever fileName held before; fileSaveComplete empties fileName so
                    // each save starts from this prefix.
                    fileName = "pol-" + appSession.getUserId()
                            + "-lat-" + lat + "lon-" + lon
                            + "dt-" + DateFormat.format("MM-dd-yy", Calendar.getInstance().getTime())
                            + "ti-" + DateFormat.format("HH-mm-ss", Calendar.getInstance().getTime())
                            + fileName;

                    // The same DCIM/NAYAN folder is measured by spaceAvailable, so saved clips
                    // count against the allocated storage.
                    checkFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "NAYAN");
                    outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "NAYAN", fileName + ".mp4");

                    // The file save runs asynchronously; completion arrives through
                    // MainHandler.fileSaveComplete, which ends the recording.
                    encoder.saveVideo(outputFile, lat, lon);
                    DB db = new DB(this);
                    // The database row is written before any network call, so a clip is recorded
                    // locally even when offline; uploadVideo removes the row only after the server
                    // accepts it.
                    db.addVideoData(String.valueOf(lat), String.valueOf(lon), "", "", appSession.getUserId(), fileName + ".mp4");
                    if (ConnectivityReceiver.isConnected())
                        getCityAddress(String.valueOf(lat), String.valueOf(lon), fileName + ".mp4");
                }


        }
    }

    /**
     * mkdir creates only the last directory of the path, so the parent (here DCIM) must already
     * exist.
     */
    public void checkFolder(String path) {
        File file = new File(path);

        if (!file.exists()) {
            file.mkdir();
        }
    }

    /**
     * Looks up a street address and city for the coordinates and then chains into uploadVideo; a
     * failed or empty lookup leaves the database row in place.
     */
    private void getCityAddress(final String lat, final String lon, final String videoFile) {
        RequestQueue queue = VolleySingleton.getInstance(this).getRequestQueue();
        double la,lo;
        la = Double.parseDouble(lat);
        lo = Double.parseDouble(lon);
        String url = "https://cam.service.example/getAddress.php?latlon="+la+","+lo;
        StringRequest requestObject = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    Log.e("ADDRESS",""+ responseObject.toString());
                    // The service sends the literal text "null" in "ext" when it has no address,
                    // and nothing is uploaded in that case.
                    if (responseObject.getString("ext").equals("null")){
                        Log.e("Loc:"," LATLON_FALSE ");
                    } else {
                        String exactAddress = responseObject.getString("ext");
                        String city = responseObject.getString("my_city");
                        // lat and lon are the original strings, so the server receives the same
                        // text that was stored in the database row, and removeVideoData can match
                        // it.
                        uploadVideo(String.valueOf(lat),String.valueOf(lon),exactAddress,city,videoFile);
                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.showToast("Error fetching data, please try again later",RecordingActivity.this);
            }
        })
        {
        };
        // The request is built first but queued only when online; offline, the database row stays
        // for a later attempt.
        if (AppUtils.isOnline(this)) {
            queue.add(requestObject);
        } else {
            AppUtils.showToast("Please connect to internet", this);
        }
    }

    /**
     * Posts the clip's metadata as form parameters; the request carries no file body, only the
     * file name under videoFileName.
     */
    private void uploadVideo(final String lat, final String lon, final String exactAddress, final String city, final String videoFile) {
        RequestQueue queue = VolleySingleton.getInstance(this).getRequestQueue();
        String url = "https://service.example:8443/VairdoServer/rest/service/reportViolation";
        StringRequest requestObject = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // Only an explicit errorCode of 0 counts as success; a missing code, any other
                    // value or unparsable JSON keeps the database row.
                    if (responseObject.has("errorCode") && responseObject.getInt("errorCode") == 0){
                        DB db = new DB(RecordingActivity.this);
                        db.removeVideoData(lat,lon,appSession.getUserId(),videoFile);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.showToast("Error fetching data, please try again later",RecordingActivity.this);
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it encodes the POST body, so the values are read from the
                // final variables captured at call time.
                Map<String,String> params = new HashMap<>();
                params.put("lat",lat);
                Log.e("LAT",lat);
                params.put("lon"," "+lon);
                Log.e("LON"," "+lon);
                params.put("city",city);
                params.put("location",exactAddress);
                params.put("postedBy",appSession.getUserId());
                params.put("videoFileName",videoFile);
                params.put("userType","Police");
                Log.e("PARAMS",params.toString());
                return params;
            }
        };
        if (AppUtils.isOnline(this)) {
            queue.add(requestObject);
        } else {
            AppUtils.showToast("Please connect to internet", this);
        }

    }

    /**
     * Stores the buffered video length, converted from microseconds to seconds.
     */
    private void updateBufferStatus(long durationUsec) {
        // For example, 7,500,000 microseconds becomes 7.5 seconds; the float divisor keeps the
        // fraction.
        secondsOfVideo = durationUsec / 1000000f;

    }

    /**
     * Draws a frame onto the SurfaceView and the encoder surface.
     * <p>
     * This will be called whenever we get a new preview frame from the camera.  This runs
     * on the UI thread, which ordinarily isn't a great idea -- you really want heavy work
     * to be on a different thread -- but we're really just throwing a few things at the GPU.
     * The upside is that we don't have to worry about managing state changes between threads.
     * <p>
     * If there was a pending frame available notification when we shut down, we might get
     * here after onPause(), so we got to be careful about what we do.
     */
    private void drawFrame() {
        // onPause sets eglCore to null, so a frame message already queued at pause time is dropped
        // here instead of touching released surfaces.
        if (eglCore == null) {
            Log.d(TAG, "Skipping drawFrame after shutdown");
            return;
        }

        // Latch the latest frame.  If there isn't anything new, we'll just re-use whatever
        // was there before.
        displaySurface.makeCurrent();
        // updateTexImage must run with the EGL context current, and it latches the newest camera
        // frame into textureID; the transform matrix returned next fits that frame.
        cameraTexture.updateTexImage();
        cameraTexture.getTransformMatrix(mTmpMatrix);



        // Render the frame at the size of the SurfaceView.
        int viewWidth = sv.getWidth();
        int viewHeight = sv.getHeight();
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        fullFrameRect.drawFrame(textureID, mTmpMatrix);

        // Render the frame to the live view.
        displaySurface.swapBuffers();


        // Blit the frame to the video encoder.
        if (!fileSaveInProgress) {
            encoderSurface.makeCurrent();
            GLES20.glViewport(0, 0, encoderWidth, encoderHeight);
            fullFrameRect.drawFrame(textureID, mTmpMatrix);


            // The encoder is told a frame is coming before the buffer swap submits it, and the
            // camera timestamp is used as the presentation time so the clip's timing follows the
            // camera rather than draw time.
            encoder.frameAvailableSoon();
            encoderSurface.setPresentationTime(cameraTexture.getTimestamp());
            encoderSurface.swapBuffers();
        }
        // Counts every frame drawn to the display, whether or not it also went to the encoder.
        frameNum++;
    }

    /**
     * The file save has completed.  We can resume recording.
     */
    private void fileSaveComplete(int status) {
        Log.d(TAG, "fileSaveComplete " + status);

        // Every completion must match a capture that set the flag; an unmatched one stops the app
        // rather than hiding a broken state.
        if (!fileSaveInProgress) {
            throw new RuntimeException("WEIRD: got fileSaveCmplete when not in progress");
        }
        fileSaveInProgress = false;
        String str;
        // A status of 0 means success; any other value is reported as a failure, but the steps
        // below run either way.
        if (status == 0){
            str = "Recording successful";
        } else {
            str = "Recording failed";
        }
        showAlert(false);
        AppUtils.showToast(str,RecordingActivity.this);
        isRecording = false;
        fileName = "";
        // The recording state is reset before the loop decision, so the doubleTapped call made
        // later by recordAfter10Seconds sees isRecording as false.
        isVideoCaptured = true;
        AppUtils.playSound("recorded",RecordingActivity.this);
        // A loop continues only if at least 10 mana remains and storage has room; otherwise the
        // loop button is clicked to turn it off. For example, with 25 mana the next run costs 10
        // and leaves 15.
        if (isRecurringRecordOn) {
            if (appSession.getMana() >= 10) {
                if (spaceAvailable()) {
                    deductMana();
                    recordAfter10Seconds();
                } else {
                    ivLoop.performClick();
                }
            }else{
                ivLoop.performClick();
            }
        }
    }

    /**
     * Waits 10 seconds, then re-checks the loop flag so that a loop turned off during the wait
     * starts nothing; the next clip then waits a further 7 seconds inside doubleTapped.
     */
    public void recordAfter10Seconds(){
        tHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isRecurringRecordOn) {
                    AppUtils.playSound("recording", RecordingActivity.this);
                    doubleTapped(false);
                }
            }
        }, 10000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened here rather than in onCreate so that each pause, which releases it,
        // is matched by a reopen; surfaceCreated relies on it already being open.
        openCamera(VIDEO_WIDTH, VIDEO_HEIGHT, PREVIEW_FPS);
        sensorManager.registerListener(this,proximity,SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Opens a camera, and attempts to establish preview mode at the specified width and height.
     */
    private void openCamera(int desiredWidth, int desiredHeight, int desiredFps) {
        // onPause sets camera to null, so reaching here with a camera means a resume without a
        // pause, which is treated as a fatal state.
        if (camera != null) {
            throw new RuntimeException("camera already initialized");
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int numCameras = Camera.getNumberOfCameras();
            // Takes the first camera whose facing matches camSelection; if none matches, the
            // default camera is opened below.
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (camSelection.equals(FRONT_CAM)) {
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        camera = Camera.open(i);
                        break;
                    }
                } else if (camSelection.equals(BACK_CAM)) {
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        camera = Camera.open();
                        break;
                    }
                }
            }
            if (camera == null) {
                Log.d(TAG, "No front-facing camera found; opening default");
                camera = Camera.open();    // opens first back-facing camera
            }


            Camera.Parameters parms = camera.getParameters();

            parms.set("cam_mode", 1);


            // Both helpers adjust parms in place; the fixed rate comes back in thousandths, for
            // example 30000 for 30 fps.
            CameraUtils.choosePreviewSize(parms, desiredWidth, desiredHeight);
            cameraPreviewThousandFps = CameraUtils.chooseFixedPreviewFps(parms, desiredFps * 1000);

            // Give the camera a hint that we're recording video.  This can have a big
            // impact on frame rate.
            parms.setRecordingHint(true);
            List<String> focusModes = parms.getSupportedFocusModes();
            // On Lollipop the back camera prefers continuous video focus; on other versions
            // infinity focus is preferred for both cameras, then continuous video, then auto.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {

                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        parms.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    } else {
                        parms.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                } else {
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                        parms.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                        Log.e("MODE INFINITY", " SUPPORTED");
                    } else {
                        parms.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        Log.e("MODE INFINITY", "not SUPPORTED");
                    }
                }
            } else {
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
                    parms.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                    Log.e("MODE INFINITY", " SUPPORTED");
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parms.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else {
                    parms.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }

            camera.setParameters(parms);


            Camera.Size cameraPreviewSize = parms.getPreviewSize();

            AspectFrameLayout layout = (AspectFrameLayout) findViewById(R.id.flCapture);
            layout.setListener(this);
            // The layout is sized to the camera's preview ratio, for example 1920 x 1080 gives
            // about 1.78, so the preview is not stretched.
            layout.setAspectRatio((double) cameraPreviewSize.width / cameraPreviewSize.height);
        }catch (Exception e){
            e.printStackTrace();
            // Without a camera there is no preview to record, so the screen closes.
            if (camera == null) {
                AppUtils.showToast("Camera not available", RecordingActivity.this);
                finish();
            }
        }
    }


    /**
     * Stops camera preview, and releases the camera to the system.
     */
    private void releaseCamera() {
        // Safe to call more than once: the null check skips a second release, and nulling the
        // field lets openCamera run again on the next resume.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            Log.d(TAG, "releaseCamera -- done");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // These keys act only while the loop is off, so the key cannot start a clip that would
        // compete with the loop.
        if (!isRecurringRecordOn) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (!isRecording) {
                    isClickerTapped = true;
                    AppUtils.playSound("recording", RecordingActivity.this);
                    doubleTapped(false);
                } else {
                    AppUtils.playUnregisteredSound(RecordingActivity.this);
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // startTracking in onKeyDown is what lets Android deliver a later long press of
                // Enter to onKeyLongPress.
                event.startTracking();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (!isRecurringRecordOn) {
            // A long press of Enter opens FullRecordingActivity and closes this one, which
            // releases the camera for it.
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                event.startTracking();
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                Log.e("HIT_INTENT", "INTENT");
                Intent intent = new Intent(RecordingActivity.this, FullRecordingActivity.class);
                startActivity(intent);
                finish();
            }
        }
            return super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected void onPause() {

        // The dialog would leak its window if it were still showing when the activity is left.
        if (alert != null && alert.isShowing()) alert.dismiss();
        super.onPause();
        sensorManager.unregisterListener(RecordingActivity.this);
        // A trigger still waiting for its capture is dropped with the encoder, and rolled back.
        // A running loop is switched off through its button, so it shows off on return, mana
        // builds again and a save that completes later posts no re-trigger.
        tHandler.removeCallbacksAndMessages(null);
        // This runs after removing tHandler callbacks so that no queued restart fires; clicking
        // rather than clearing the flag keeps the icon and the mana timer in step.
        if (isRecurringRecordOn) ivLoop.performClick();
        isRecording = false;
        isClickerTapped = false;
        showAlert(false);
        // The camera is stopped before the encoder and GL objects are released, so no new frames
        // arrive while they are being torn down.
        releaseCamera();

        // Each object is nulled after release so that drawFrame's eglCore check and the next
        // surfaceCreated start from a clean state.
        if (encoder != null) {
            encoder.shutdown();
            encoder = null;
        }
        if (cameraTexture != null) {
            cameraTexture.release();
            cameraTexture = null;
        }
        if (displaySurface != null) {
            displaySurface.release();
            displaySurface = null;
        }
        if (encoderSurface != null) {
            encoderSurface.release();
            encoderSurface = null;
        }
        if (fullFrameRect != null) {
            fullFrameRect.release(false);
            fullFrameRect = null;
        }
        // Released last because the window surfaces and the texture program were created from this
        // context.
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    private void registerGCMService() {
        Log.e("UPLOAD_SERVICE::::","service initiated");
        GcmNetworkManager gcmNetworkManager = GcmNetworkManager.getInstance(this);
        // Network type 1 restricts the upload task to unmetered networks; any other value allows
        // any connected network. Either way the task may run any time within the next 3600
        // seconds.
        if (appSession.getUploadNetworkType() == 1) {
            OneoffTask uploadTask = new OneoffTask.Builder()
                    .setService(GCMUploadService.class)
                    .setTag("gcm_upload_service")
                    .setExecutionWindow(0L, 3600L)
                    .setRequiredNetwork(Task.NETWORK_STATE_UNMETERED)
                    .build();
            gcmNetworkManager.schedule(uploadTask);
        } else {
            OneoffTask uploadTask = new OneoffTask.Builder()
                    .setService(GCMUploadService.class)
                    .setTag("gcm_upload_service")
                    .setExecutionWindow(0L, 3600L)
                    .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                    .build();
            gcmNetworkManager.schedule(uploadTask);
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the overlay-permission request is handled here; other request codes go to the
        // default handling.
        if (requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
            // The settings screen returns no result, so the permission itself is asked.
            if (Settings.canDrawOverlays(this)) {
                initializeService();
            } else {

                AppUtils.showToast("Draw over other app permission not available. Closing the application", RecordingActivity.this);

            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public void onBackPressed() {
        // Back follows the same path as the service button: it asks for the overlay permission
        // first, then hands recording over to the service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(RecordingActivity.this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
            }else {
                initializeService();
            }
        }else {
            initializeService();
        }

    }
    private void setTransparent(boolean isTransparent){
        if (isTransparent) {
            // Shrinking the SurfaceView to 1x1 instead of hiding it keeps its surface alive, so
            // the preview and encoding go on while the screen looks clear.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, 1);
            sv.setLayoutParams(lp);
            FrameLayout flRoot = (FrameLayout) findViewById(R.id.flRoot);
            flRoot.setBackgroundColor(Color.TRANSPARENT);
        } else {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            sv.setLayoutParams(lp);
            FrameLayout flRoot = (FrameLayout) findViewById(R.id.flRoot);
            flRoot.setBackgroundColor(Color.BLACK);
        }
    }

    private void setTimer(){

        // Starts at once and repeats every 120000 ms (2 minutes) on the Timer's own thread; mana
        // accrues only while the loop is off, so a running loop earns nothing.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isRecurringRecordOn){
                    addMana();
                }
            }
        },0,120000);
    }

    private void adjustMana(){
        // Credits mana for time spent away at the same rate as the timer: 10 per 120000 ms. For
        // example, 300000 ms away gives 2.5 intervals, and (int)(2.5 * 10) adds 25.
        long lastTime = appSession.getDriverDestroyTime();
        long diff = System.currentTimeMillis() - lastTime;
        float n = diff/120000f;
        int manaToAdd = (int) (n*10);
        int newMana = appSession.getMana() + manaToAdd;
        appSession.setMana(newMana);
        appSession.clearDriverDestroyTime();
    }

    private void deductMana(){
        appSession.deductMana();
    }

    private void addMana(){
        appSession.addMana();
    }

    @Override
    protected void onDestroy() {
        // The timer thread would otherwise keep running after the activity is gone; cancel stops
        // further addMana calls.
        timer.purge();
        timer.cancel();
        super.onDestroy();
    }

    private void showAlert(boolean isShown){
        if (isShown){
            // The blinking view shows that a recording is pending or being saved; it is hidden on
            // completion, on rollback and on pause.
            Animation fadeInOut = AnimationUtils.loadAnimation(this,R.anim.fade_in_out_blink);
            viewAlert.setVisibility(View.VISIBLE);
            viewAlert.startAnimation(fadeInOut);
        } else {
            viewAlert.clearAnimation();
            viewAlert.setVisibility(View.GONE);
        }
    }

    private boolean spaceAvailable(){
        // The allocation is stored in megabytes and converted to bytes. For example, 100 MB
        // allocated with 60 MB used leaves 40 MB: that is above the 10 MB limit, so the method
        // returns true, but below 50 MB, so a low-storage warning is shown.
        long allotedStorage = appSession.getDriverAllocatedStorage() * 1024L * 1024L;
        long videoDirSize = AppUtils.getvideoFolderSize(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "NAYAN"));
        long availableSpace = allotedStorage - videoDirSize;
        long storageFullBytes = 10485760L; // 10 MB
        long storageLowBytes = 52428800L; // 50 MB
        // At 10 MB or less no recording may start; doubleTapped and the loop both depend on this
        // false result.
        if (availableSpace <= storageFullBytes){
            AppUtils.showToast("Allocated storage full, please upload videos to free up space or try increasing allocated space", RecordingActivity.this);
            return false;
        } else if(availableSpace > storageFullBytes) {
            if(availableSpace < storageLowBytes) {
                AppUtils.showToast("Allocated storage running low, please upload videosto free up space", RecordingActivity.this);
            }
        }
        return true;
    }



    /**
     * Static, with only a weak reference to the activity, so messages still queued after the
     * activity is destroyed do not keep it in memory; all messages run on the UI thread, where the
     * handler was created.
     */
    private static class MainHandler extends Handler implements EyseEncoder.Callback {

        public static final int MSG_BLINK_TEXT = 0;
        public static final int MSG_FRAME_AVAILABLE = 1;
        public static final int MSG_FILE_SAVE_COMPLETE = 2;
        public static final int MSG_BUFFER_STATUS = 3;


        private WeakReference<RecordingActivity> weakActivity;

        public MainHandler(RecordingActivity activity) {
            weakActivity = new WeakReference<>(activity);
        }


        // Callback when the video encoder finishes the final output file.
        @Override   // EyseEncoder.Callback
        public void fileSaveComplete(int status) {
            // Called from the encoder's thread; the status travels in arg1 so that
            // fileSaveComplete runs on the UI thread.
            sendMessage(obtainMessage(MSG_FILE_SAVE_COMPLETE, status, 0, null));
        }

        // Callback for status updates on the amount of data we have in the buffer.
        @Override   // EyseEncoder.Callback
        public void bufferStatus(long durationUsec) {
            // A Message holds only ints, so the long is split into high and low 32-bit halves. For
            // example, 3,000,000,000 µs gives high 0 and low -1294967296.
            sendMessage(obtainMessage(MSG_BUFFER_STATUS,
                    (int) (durationUsec >> 32), (int) durationUsec));
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            // If the activity has been collected, the message is dropped.
            RecordingActivity activity = weakActivity.get();
            if (activity == null) {
                Log.d(TAG, "Got message for dead activity");
                return;
            }

            switch (what) {
                case MSG_BLINK_TEXT: {
                    break;
                }
                case MSG_FRAME_AVAILABLE: {
                    activity.drawFrame();
                    break;
                }
                case MSG_FILE_SAVE_COMPLETE: {
                    activity.fileSaveComplete(msg.arg1);
                    break;
                }
                case MSG_BUFFER_STATUS: {
                    // The low half is masked with 0xffffffffL so that its sign bit is not spread
                    // into the high half: -1294967296 becomes 3000000000 again, and ORing in the
                    // high half of 0 restores the original value.
                    long duration = (((long) msg.arg1) << 32) |
                            (((long) msg.arg2) & 0xffffffffL);
                    activity.updateBufferStatus(duration);
                    break;
                }
                default:
                    // Only the four codes above are ever sent; any other code is treated as a
                    // programming error.
                    throw new RuntimeException("Unknown message " + what);
            }
        }
    }

}
