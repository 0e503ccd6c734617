/*
 * Runs a swipe-to-dismiss gesture on ListView rows. On a down touch it finds the row under the
 * finger and asks canDismiss, and only then starts a VelocityTracker. Move events then slide and
 * fade that row, and the up event either animates it away and calls onDismiss or springs it back.
 * The gesture state lives in downX, downView, downPosition, swiping and velocityTracker, and reset
 * clears it after an up or cancel of a tracked gesture. The paused flag only changes if the
 * listener from makeScrollListener is attached to the same list.
 */
package com.quatatro.nayan.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a row be swiped sideways off a ListView. A row that moves more than half its width, or is
 * flung, slides out and is reported to onDismiss; a shorter swipe springs back. Swiping pauses
 * while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private static final long ANIMATION_TIME = 200;

    private final ListView listView;
    private final DismissCallbacks callbacks;
    /**
     * minFlingVelocity is eight times the platform minimum, so only a fast flick counts as a fling
     * in onTouch.
     */
    private final int slop, minFlingVelocity;
    private float downX;
    private int downPosition = ListView.INVALID_POSITION;
    private View downView;
    private boolean swiping, paused;
    private VelocityTracker velocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        slop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 8;
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // True only while the user drags the list itself; a new swipe is then refused at
                // down, and moves are ignored.
                paused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (paused) return false;
                downView = rowAt((int) event.getX(), (int) event.getY());
                if (downView != null) {
                    downX = event.getRawX();
                    downPosition = listView.getPositionForView(downView);
                    if (callbacks.canDismiss(downPosition)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    } else {
                        downView = null;
                    }
                }
                // Returns false so the ListView still receives the down event and can scroll or
                // click if no swipe follows.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null || paused) break;
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                // Only horizontal travel beyond slop starts a swipe; once set, swiping stays true
                // until reset, even if the finger comes back.
                if (Math.abs(deltaX) > slop) {
                    swiping = true;
                    // Stops the list and its parents from taking over the gesture for vertical
                    // scrolling in the middle of a swipe.
                    listView.requestDisallowInterceptTouchEvent(true);
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    // Opacity falls with distance: on a 400 px row a 100 px drag gives alpha 0.75,
                    // and 400 px or more gives 0.
                    downView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / downView.getWidth()));
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (velocityTracker == null) break;
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                float distance = event.getRawX() - downX;
                // A fling needs enough speed and must point the same way as the finger's net
                // travel, so a quick flick back toward the start does not dismiss.
                boolean flung = Math.abs(velocityTracker.getXVelocity()) >= minFlingVelocity && Math.signum(velocityTracker.getXVelocity()) == Math.signum(distance);
                // On a 400 px row, a 250 px swipe passes the 200 px half-width and dismisses; a
                // 150 px swipe dismisses only if it is flung.
                if (swiping && (Math.abs(distance) > downView.getWidth() / 2f || flung)) {
                    dismiss(downView, downPosition, distance > 0);
                } else if (swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(ANIMATION_TIME).setListener(null);
                }
                reset();
                break;

            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker == null) break;
                if (downView != null && swiping) downView.animate().translationX(0).alpha(1).setDuration(ANIMATION_TIME).setListener(null);
                reset();
                break;
        }
        return false;
    }

    private View rowAt(int x, int y) {
        Rect rect = new Rect();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) return child;
        }
        return null;
    }

    private void dismiss(final View row, final int position, boolean toRight) {
        row.animate().translationX(toRight ? row.getWidth() : -row.getWidth()).alpha(0).setDuration(ANIMATION_TIME)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clears this listener and restores position and opacity before reporting,
                        // so later animations on this row do not call onDismiss again.
                        row.animate().setListener(null);
                        row.setTranslationX(0);
                        row.setAlpha(1);
                        // The position is the one captured at down, passed as a one-element array.
                        callbacks.onDismiss(listView, new int[]{position});
                    }
                });
    }

    private void reset() {
        // Returns the tracker to its pool. The null that follows marks that no gesture is tracked,
        // which the move, up and cancel cases check first.
        if (velocityTracker != null) velocityTracker.recycle();
        velocityTracker = null;
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }
}
