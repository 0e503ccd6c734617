/*
 * Clicks each of the five links on the terms screen and checks that each one starts a view intent
 * for its own page.
 */
package com.quatatro.nayan.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quatatro.nayan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermsTest {

    @Test
    public void eachLinkOpensItsAddress() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // The two arrays are matched by index. getNextStartedActivity removes the intent it
        // returns, so each pass reads the intent its own click started.
        int[] links = {R.id.tvAbout, R.id.tvPrivacy, R.id.tvTerms, R.id.tvRefund, R.id.tvContact};
        String[] pages = {"aboutus", "privacy", "terms", "refundpolicy", "contact"};
        for (int i = 0; i < links.length; i++) {
            terms.findViewById(links[i]).performClick();
            Intent opened = shadowOf(terms).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://company.example/#/" + pages[i], opened.getDataString());
        }
    }
}
