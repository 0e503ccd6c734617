/*
 * Shows the tutorial layout and does nothing else; the close button finishes this activity, so the
 * back stack returns to whatever screen lies beneath it.
 */
package com.quatatro.nayan.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.quatatro.nayan.R;

/**
 * How to record, as the recording screen does it.
 */
public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() removes only this screen and hands no result back to the screen that
                // opened it.
                finish();
            }
        });
    }
}
