/*
 * Shows a secure, full-screen page of five text links, each opening a fixed web page through
 * AppUtils.openURL.
 */
package com.quatatro.nayan.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quatatro.nayan.R;
import com.quatatro.nayan.utils.AppUtils;

/**
 * The activity itself handles clicks for all five links, so the choice of page happens in onClick
 * by view id.
 */
public class TermsActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView tvAbout, tvRefund, tvContact, tvTerms, tvPrivacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Block screenshots and set as full-screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set the content view
        setContentView(R.layout.activity_terms);

        // Find references
        tvAbout = (TextView) findViewById(R.id.tvAbout);
        tvRefund = (TextView) findViewById(R.id.tvRefund);
        tvContact = (TextView) findViewById(R.id.tvContact);
        tvTerms = (TextView) findViewById(R.id.tvTerms);
        tvPrivacy = (TextView) findViewById(R.id.tvPrivacy);

        // Handle click actions
        tvAbout.setOnClickListener(this);
        tvRefund.setOnClickListener(this);
        tvContact.setOnClickListener(this);
        tvTerms.setOnClickListener(this);
        tvPrivacy.setOnClickListener(this);

    }

    /**
     * Maps each link's view id to its page: about, privacy, terms, refund policy or contact. Any
     * other id does nothing. The page opens in whatever way AppUtils.openURL handles a URL.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvAbout:
                AppUtils.openURL("https://company.example/#/aboutus", this);
                break;
            case R.id.tvPrivacy:
                AppUtils.openURL("https://company.example/#/privacy", this);
                break;
            case R.id.tvTerms:
                AppUtils.openURL("https://company.example/#/terms", this);
                break;
            case R.id.tvRefund:
                AppUtils.openURL("https://company.example/#/refundpolicy", this);
                break;
            case R.id.tvContact:
                AppUtils.openURL("https://company.example/#/contact", this);
                break;
        }
    }
}
