package com.quatatro.nayan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.quatatro.nayan.App;
import com.quatatro.nayan.AppSession;

/**
 * The launcher. It routes by the stored session: no email → login; no user type → role choice;
 * "driver" → driver home; "specialist" → a new review session. Then it finishes.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSession appSession = new AppSession(this);
        if (appSession.getEmail() == null) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if (appSession.getUserType() == null) {
            startActivity(new Intent(this, SelectionActivity.class));
        } else if (appSession.getUserType().equals("driver")) {
            startActivity(new Intent(this, DriverActivity.class));
        } else if (appSession.getUserType().equals("specialist")) {
            App.getInstance().setStartTime(System.currentTimeMillis());
            App.getInstance().initializeChallanCount();
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
