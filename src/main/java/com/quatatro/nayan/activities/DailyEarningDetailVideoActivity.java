/*
 * Shows the details of one reported violation, built from the launching Intent's extras: id,
 * address, status, posting date, description, admin comment, a map marker at the given
 * coordinates, and any e-challans with their total and a 6% incentive. onCreate parses the extras
 * and adds one clickable row per challan; tapping a row opens a dialog that lists that challan's
 * items. The map is set up later in onMapReady, once the fragment hands it over. Tapping the play
 * area plays the video from a decrypted local copy or by streaming its URL. The decrypted copy is
 * deleted when that dialog is dismissed, which onPause forces.
 */
package com.quatatro.nayan.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quatatro.nayan.R;
import com.quatatro.nayan.adapters.ChallansListAdapter;
import com.quatatro.nayan.models.Challan;
import com.quatatro.nayan.utils.AppUtils;
import com.quatatro.nayan.utils.CryptoEngine;
import com.quatatro.nayan.views.AspectVideoView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DailyEarningDetailVideoActivity extends AppCompatActivity implements OnMapReadyCallback {

    private TextView violationId, violationArea;
    private TextView status;
    private TextView description;
    private Button addDescription;
    private TextView postedOn;
    private TextView adminComment;
    private LatLng myPosition;
    private double lat, lon;
    private TextView descriptionText;
    private String strDescription;
    private RelativeLayout challanTotalLayout;
    private RelativeLayout challanIncentiveLayout;
    private LinearLayout challanDetailsForm;
    /**
     * Parsed from the "challans" extra; it stays null when parsing fails, which hides the challan
     * section.
     */
    private JSONArray challanArray;
    /**
     * Point at the label and value views of the most recently added row; addView replaces them
     * each time, so they must be filled before the next addView.
     */
    private TextView challanLabel;
    private TextView challanValue;
    private TextView challanTotalValue;
    private TextView challanIncentive;
    private RelativeLayout challanTextsLayout;
    private LinearLayout challanDetails;
    /**
     * Running sum of echallanTotal over all challans, as whole numbers.
     */
    private int challanTotal = 0;
    private int incentive = 0;
    /**
     * Set only by playVideoInDialog, so onPause dismisses the video dialog but not the challan
     * list dialog.
     */
    private AlertDialog alertDialog;
    private LinearLayout llPlayVideo;
    /**
     * Decrypted copy of the local video, kept in a field so the dismiss listener can delete it.
     */
    private File tempFile = null;
    private GoogleMap map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps this screen out of screenshots and non-secure displays;
        // FLAG_FULLSCREEN hides the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_daily_earning_detail_video);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady; the marker position it needs is filled in
        // further down in onCreate.
        mapFragment.getMapAsync(this);
        violationArea = (TextView) findViewById(R.id.tvAddress);
        violationId = (TextView) findViewById(R.id.tvViolationId);
        status = (TextView) findViewById(R.id.tvStatus);
        postedOn = (TextView) findViewById(R.id.tvPostedOn);
        description = (TextView) findViewById(R.id.tvDescription);
        descriptionText = (TextView) findViewById(R.id.tvDescriptionText);
        addDescription = (Button) findViewById(R.id.btnAddDescription);
        adminComment = (TextView) findViewById(R.id.tvAdminComment);
        challanTotalLayout = (RelativeLayout) findViewById(R.id.rlChallanTotalLayout);
        challanIncentiveLayout = (RelativeLayout) findViewById(R.id.rlChallanIncentiveLayout);
        challanDetailsForm = (LinearLayout) findViewById(R.id.llChallanDetailsForm);
        challanTotalValue = (TextView) findViewById(R.id.tvChallanTotalValue);
        challanIncentive = (TextView) findViewById(R.id.tvChallanIncentive);
        challanDetails = (LinearLayout) findViewById(R.id.llChallanDetail);
        llPlayVideo = (LinearLayout) findViewById(R.id.llPlayVideo);

        // Coordinates arrive as strings and are parsed here; a missing or non-numeric extra makes
        // onCreate throw.
        lat = Double.parseDouble(getIntent().getExtras().getString("lat"));
        lon = Double.parseDouble(getIntent().getExtras().getString("lon"));

        // A malformed "challans" string leaves challanArray null, which takes the else branch
        // below and hides the challan details.
        try {
            challanArray = new JSONArray(getIntent().getExtras().getString("challans"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("ARRAY", getIntent().getExtras().getString("challans"));

        if (challanArray != null && challanArray.length() > 0){

            for (int i=0;i<challanArray.length();i++){

                // addView must run first: it creates the row and points challanLabel and
                // challanValue at its new views, which the next lines fill.
                addView(i);
                try {
                    challanLabel.setText("Challan # "+challanArray.getJSONObject(i).getString("echallanId"));
                    challanValue.setText("₹ "+challanArray.getJSONObject(i).getString("echallanTotal"));
                    // echallanTotal is read as a string and parsed as an int; if a field is
                    // missing, the row stays added but blank and its amount is left out of the
                    // total.
                    challanTotal = challanTotal+Integer.parseInt(challanArray.getJSONObject(i).getString("echallanTotal"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // The incentive is 6% of the total, truncated: a total of 1250 gives 75, and 1234
            // gives 74.04, shown as 74.
            incentive = incentive+(int) (challanTotal*0.06f);

            challanTotalLayout.setVisibility(View.VISIBLE);

            challanTotalValue.setText("₹ "+String.valueOf(challanTotal));
            challanIncentive.setText("₹ "+String.valueOf(incentive));

        } else {
            challanDetails.setVisibility(View.GONE);
        }

        // Each value is joined to a bold HTML label and passed through Html.fromHtml, so any
        // markup inside the values is rendered as well.
        violationId.setText(Html.fromHtml("<b>Violation Instance # </b>" + getIntent().getExtras().getString("id")));

        String location = getIntent().getStringExtra("location");
        violationArea.setText(Html.fromHtml("<b>Address: </b>" + location));

        strDescription = getIntent().getStringExtra("description");
        descriptionText.setText(strDescription);

        addDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        status.setText(Html.fromHtml("<b>Status: </b>" + getIntent().getStringExtra("status")));
        postedOn.setText(Html.fromHtml("<b>Posted On: </b>" + getIntent().getExtras().getString("postedOn")));

        // An empty comment shows only the bold label.
        if (getIntent().getExtras().getString("adminComment").equals("")) {
            adminComment.setText(Html.fromHtml("<b>Admin Comment: </b>"));
        } else {
            adminComment.setText(Html.fromHtml("<b>Admin Comment: </b>" + getIntent().getExtras().getString("adminComment")));
        }

        // Built after the map request, and read by initializeMap when the map callback runs.
        myPosition = new LatLng(lat, lon);

        llPlayVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideoInDialog();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        try {
            initializeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * position is captured as final, so each row's click opens the item list for its own challan.
     */
    private void addView(final int position) {
        challanTextsLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        challanTextsLayout.setLayoutParams(rlp);
        // 20 pixels of padding on every side.
        challanTextsLayout.setPadding(20, 20, 20, 20);

        challanLabel = new TextView(this);
        challanValue = new TextView(this);

        challanLabel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        challanLabel.setTextSize(16);

        challanValue.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        challanValue.setTextSize(16);

        ((RelativeLayout.LayoutParams) challanLabel.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        ((RelativeLayout.LayoutParams) challanValue.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        challanTextsLayout.addView(challanLabel);
        challanTextsLayout.addView(challanValue);

        challanTextsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChallansListDialog(position);
            }
        });

        // Rows are appended to challanDetailsForm in the order of challanArray.
        challanDetailsForm.addView(challanTextsLayout);
    }

    /**
     * Turns on the my-location layer, drops a marker at myPosition with its info window open, and
     * centres the camera there at zoom 17.
     */
    @SuppressLint("MissingPermission")
    private void initializeMap() {
        if (map != null) {
            map.setMyLocationEnabled(true);
            map.addMarker(new MarkerOptions().position(myPosition).title("Violation Area")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker)))
                    .showInfoWindow();
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 17f));
            if (map == null) {
                AppUtils.showToast("Error showing map!", DailyEarningDetailVideoActivity.this);
            }
        }
    }


    private String getCompleteAddress(Address address) {
        StringBuilder strReturnedAddress = new StringBuilder("");
        for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
            strReturnedAddress.append(address.getAddressLine(i)).append(" ");
        }
        return strReturnedAddress.toString();
    }

    /**
     * Builds Challan items from the chosen challan's challansList. If parsing fails partway, the
     * items read before the failure are kept and the dialog still opens, possibly empty.
     */
    private void showChallansListDialog(int position) {

        ArrayList<Challan> challans = new ArrayList<>();

        try {
            JSONArray challansListArray  = challanArray.getJSONObject(position).getJSONArray("challansList");

            for (int i=0;i<challansListArray.length();i++) {
                Challan challan = new Challan();
                challan.description = challansListArray.getJSONObject(i).getString("description");
                challan.amount = Integer.parseInt(challansListArray.getJSONObject(i).getString("amount"));
                challans.add(challan);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.layout_challans_list_popup, null);
        ListView lvChallans = (ListView)popupView.findViewById(R.id.lvChallans);
        ChallansListAdapter challansListAdapter = new ChallansListAdapter(challans, this);

        lvChallans.setAdapter(challansListAdapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(popupView);
        // This dialog is not kept in a field, so onPause does not close it.
        builder.create().show();
    }

    /**
     * Looks for DCIM/NAYAN/enc_ plus the last URL segment, so ".../videos/clip.mp4" becomes
     * enc_clip.mp4. If that file exists, it is decrypted to tempFile and played; otherwise, or when
     * it does not decrypt, the URL is streamed.
     */
    private void playVideoInDialog(){

        // videoURL gives both the name of the local file and the streaming fallback.
        String videoURL = getIntent().getStringExtra("videoURL");

        // Java's split drops trailing empty parts, so a URL ending in "/" yields the segment
        // before it.
        String fileName = videoURL.split("/")[videoURL.split("/").length-1];


        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "NAYAN", "enc_" + fileName);

        if (file.exists()) {
            try {
                Log.e("FILE_STATUS::::","EXISTS");
                if (file.getName().contains("enc_")) {
                    // A decryption failure is caught and logged, leaving tempFile as it was.
                    tempFile = CryptoEngine.Decrypt(file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.layout_video_popup, null);
        final AspectVideoView vvChallan = (AspectVideoView)popupView.findViewById(R.id.vvChallan);
        final ProgressBar pbLoading = (ProgressBar)popupView.findViewById(R.id.pbLoading);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // tempFile is a field, so a copy deleted by an earlier dismiss fails exists() and the URL
        // is streamed instead.
        if (tempFile != null && tempFile.exists()){
            vvChallan.setVideoURI(Uri.parse(tempFile.getAbsolutePath()));
        } else {
            vvChallan.setVideoURI(Uri.parse(videoURL));
        }


         // Places the video surface above the window so it is not hidden behind the dialog.
         vvChallan.setZOrderOnTop(true);
         // Hides the spinner once frames render or buffering ends, and shows it while buffering;
         // returning false reports each event as not handled.
         vvChallan.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                    pbLoading.setVisibility(View.GONE);
                }
                if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                    pbLoading.setVisibility(View.VISIBLE);
                }
                if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                    pbLoading.setVisibility(View.GONE);
                }
                return false;
            }
        });

        // start is called before the dialog is shown; VideoView begins playback once its surface
        // and player are ready.
        vvChallan.start();

        // Deleting here removes the decrypted copy whenever the dialog closes, whether the user
        // closes it or onPause does.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog){
                Log.e("DIALOG_STATUS::::","DISMISSED");
                if (tempFile != null && tempFile.exists())
                    tempFile.delete();
            }
        });

        builder.setView(popupView);
        // Kept in alertDialog so onPause can dismiss it.
        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            alertDialog.dismiss();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
