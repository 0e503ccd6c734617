package com.peekandpop.shalskar.peekandpop;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the PeekAndPop library (not served). A long click on one of the views shows the
 * peek layout over the screen and calls onPeek; lifting the finger hides it and calls onPop.
 */
public class PeekAndPop {

    public interface OnGeneralActionListener {
        void onPeek(View view, int index);

        void onPop(View view, int index);
    }

    private final Activity activity;
    private final FrameLayout peekContainer;
    private final View peekView;
    private OnGeneralActionListener onGeneralActionListener;

    private PeekAndPop(Builder builder) {
        activity = builder.activity;
        peekContainer = new FrameLayout(activity);
        // In this stub the overlay is a flat dark tint, while the library can blur the screen
        // behind the peek.
        peekContainer.setBackgroundColor(Color.parseColor("#99000000"));
        peekView = activity.getLayoutInflater().inflate(builder.peekLayout, peekContainer, false);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) peekView.getLayoutParams();
        params.gravity = android.view.Gravity.CENTER;
        peekContainer.addView(peekView, params);
        for (int i = 0; i < builder.longClickViews.length; i++) {
            watch(builder.longClickViews[i], i);
        }
    }

    private void watch(final View view, final int index) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                if (peekContainer.getParent() == null) content.addView(peekContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (onGeneralActionListener != null) onGeneralActionListener.onPeek(view, index);
                return true;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                // In this stub any lift or cancel closes the peek, with none of the library's
                // fling or hold-and-release handling.
                if (peekContainer.getParent() != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                    ((ViewGroup) peekContainer.getParent()).removeView(peekContainer);
                    if (onGeneralActionListener != null) onGeneralActionListener.onPop(view, index);
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnGeneralActionListener(OnGeneralActionListener listener) {
        onGeneralActionListener = listener;
    }

    public View getPeekView() {
        return peekView;
    }

    public static class Builder {
        private final Activity activity;
        private int peekLayout;
        private View[] longClickViews = new View[0];

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder peekLayout(int peekLayout) {
            this.peekLayout = peekLayout;
            return this;
        }

        public Builder longClickViews(View... views) {
            longClickViews = views;
            return this;
        }

        public PeekAndPop build() {
            return new PeekAndPop(this);
        }
    }
}
