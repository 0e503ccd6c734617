/*
 * Lets a driver choose how much device storage to allocate and which network type uploads use,
 * saving each change to AppSession as soon as it happens. onCreate must read the saved allocation
 * and the device storage figures before the labels and setSeekBar use them. All sizes are in
 * megabytes, and values of 1024 or more are shown in GB with two decimals.
 */
package com.quatatro.nayan.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.Pair;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;
import com.quatatro.nayan.utils.AppUtils;

public class DriverSettingsActivity extends AppCompatActivity {

    private AppSession appSession;
    private TextView tvStorage, tvAllocatedStorage;
    private AppCompatSeekBar sbAllocatedStorage;
    /**
     * Available and total storage come from AppUtils; allocated storage comes from AppSession and
     * the seek bar.
     */
    private long totalStorage, availableStorage, allocatedStorage;
    /**
     * Lowest allocation, in megabytes, that the seek bar can store.
     */
    private int MIN = 200;
    private RadioGroup rgUploadType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_driver_settings);
        appSession = new AppSession(this);
        tvStorage = (TextView) findViewById(R.id.tvStorage);
        tvAllocatedStorage = (TextView) findViewById(R.id.tvAllocatedStorage);
        sbAllocatedStorage = (AppCompatSeekBar) findViewById(R.id.sbAllocatedStorage);
        rgUploadType = (RadioGroup) findViewById(R.id.rgUploadType);
        allocatedStorage = appSession.getDriverAllocatedStorage();
        getStorageDetails();
        tvStorage.setText("Available Storage : " + getAvailableStorageString());
        tvAllocatedStorage.setText("Allocated Storage : " + getAllocatedStorageString());
        setSeekBar();
        setRadioGroup();
    }

    private void setRadioGroup() {
        // Any stored value other than 1 shows rb2 as checked.
        if (appSession.getUploadNetworkType() == 1) {
            rgUploadType.check(R.id.rb1);
        } else {
            rgUploadType.check(R.id.rb2);
        }
        // The listener is attached after the initial check, so restoring the saved choice does not
        // write it back.
        rgUploadType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb1) {
                    appSession.setUploadNetworkType(1);
                } else if (checkedId == R.id.rb2) {
                    appSession.setUploadNetworkType(2);
                }
            }
        });
    }

    private void setSeekBar() {
        // The bar spans 0 to the available megabytes, cast to int. setProgress runs before the
        // listener is attached, so the initial position is not saved again.
        sbAllocatedStorage.setMax((int) availableStorage);
        sbAllocatedStorage.setProgress((int) allocatedStorage);
        sbAllocatedStorage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Allocation never goes below MIN megabytes
                if (progress <= MIN) {
                    allocatedStorage = MIN;
                } else {
                    allocatedStorage = progress;
                }
                tvAllocatedStorage.setText("Allocated Storage : " + getAllocatedStorageString());
                // Saved on every progress change, whether or not it comes from the user. For
                // example, dragging to 150 stores 200, and dragging to 2048 stores 2048 and shows
                // 2.00 GB.
                appSession.setDriverAllocatedStorage(allocatedStorage);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void getStorageDetails() {
        Pair<String, String> storage = AppUtils.getStorageDetails();
        // Pair.first holds available and Pair.second total storage; both must parse as whole
        // numbers.
        totalStorage = Long.parseLong(storage.second);
        availableStorage = Long.parseLong(storage.first);
    }

    private String getAvailableStorageString() {
        String strTotal, strAvailable;
        // For example, available 512 and total 32768 give 512 MB / 32.00 GB.
        if (totalStorage >= 1024) {
            strTotal = String.format("%.2f", (float) totalStorage / 1024) + " GB";
        } else {
            strTotal = String.valueOf(totalStorage) + " MB";
        }
        if (availableStorage >= 1024) {
            strAvailable = String.format("%.2f", (float) availableStorage / 1024) + " GB";
        } else {
            strAvailable = String.valueOf(availableStorage) + " MB";
        }
        return strAvailable + " / " + strTotal;
    }

    private String getAllocatedStorageString() {
        String strAllocated;
        if (allocatedStorage >= 1024) {
            strAllocated = String.format("%.2f", (float) allocatedStorage / 1024) + " GB";
        } else {
            strAllocated = String.valueOf(allocatedStorage) + " MB";
        }
        return strAllocated;
    }
}
