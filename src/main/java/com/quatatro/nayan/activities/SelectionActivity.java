package com.quatatro.nayan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;

/**
 * The role choice: driver or specialist. The choice is stored and the app goes on from the
 * launcher.
 */
public class SelectionActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection);
        findViewById(R.id.tvDriver).setOnClickListener(this);
        findViewById(R.id.tvSpecialist).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        new AppSession(this).setUserType(view.getId() == R.id.tvDriver ? "driver" : "specialist");
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }
}
