package com.quatatro.nayan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView; its measuring keeps the video's aspect ratio.
 */
public class AspectVideoView extends VideoView {

    public AspectVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
