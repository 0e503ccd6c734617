package com.cjj;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Stand-in for the SnailBar widget (not served): a SeekBar running from 0 to 100.
 */
public class SnailBar extends SeekBar {

    public SnailBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
    }
}
