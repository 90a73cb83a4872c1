/*
 * Runs one swipe at a time through onTouch. start takes the row under the first event of a
 * gesture, or under the first move when the row took the down. Moves then decide whether a swipe
 * has begun and drag the row. The up decides whether to dismiss, and reset clears the state for
 * the next gesture. A non-null mVelocityTracker marks a gesture in progress. mPaused, set through
 * setEnabled or the scroll listener, stops new gestures and ignores moves.
 */
package com.torritix.myetraining.v2.gui;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets a row of a RecyclerView be swiped sideways. A row that its callbacks allow to be dismissed
 * and that is swiped far (or fast) enough is reported through onDismiss with the direction of the
 * swipe: 0 for a swipe to the left, 1 for a swipe to the right. A row that can only be collapsed
 * follows the finger and springs back. The row is put back in place in both cases: the callbacks
 * change what it shows.
 */
public class SwipeDismissRecyclerViewTouchListener implements View.OnTouchListener {

    /**
     * Values passed as the direction argument of onDismiss.
     */
    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        boolean canCollapse(int position);

        /**
         * Receives a one-element array holding the adapter position that start captured.
         */
        void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions, int direction);
    }

    private final RecyclerView mRecyclerView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    /**
     * Starts below 2, so the first touch reads the list width. It is read again on each touch
     * until the list reports a width of at least 2.
     */
    private int mViewWidth = 1;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    /**
     * Plus or minus the slop, in the swipe's direction. It is subtracted from the drag so the row
     * does not jump by the slop when swiping begins.
     */
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition = RecyclerView.NO_POSITION;
    private View mDownView;
    /**
     * Collapse-only rows still follow the finger, but this stays false for them, so they never
     * reach onDismiss.
     */
    private boolean mDownCanDismiss;
    private boolean mPaused;

    public SwipeDismissRecyclerViewTouchListener(RecyclerView recyclerView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // The platform's minimum fling speed times 16, so only a much quicker flick counts. A
        // scaled minimum of 50 px/s gives 800 px/s.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = recyclerView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mRecyclerView = recyclerView;
        mCallbacks = callbacks;
    }

    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    /**
     * Stops swipes while the list scrolls.
     */
    public RecyclerView.OnScrollListener makeScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only while the user drags the list is swiping off; any other scroll state turns
                // it back on.
                setEnabled(newState != RecyclerView.SCROLL_STATE_DRAGGING);
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mViewWidth < 2) {
            mViewWidth = mRecyclerView.getWidth();
        }
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }
                start(motionEvent);
                // Returns false even when a row was taken, so the row and the list still receive
                // the down for clicks and scrolling.
                return false;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                // Only a row that was actually moved needs to animate back.
                if (mDownView != null && mSwiping) {
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                // Raw screen coordinates, matching mDownX as stored by start.
                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                // Units of 1000 give pixels per second, capped at the maximum fling speed.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Distance rule: more than half the width, using integer halving. For a width of
                // 1080, a deltaX of -600 dismisses to the left.
                if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX && mSwiping) {
                    // Fling rule: the horizontal speed must be in range and beat the vertical
                    // speed. The row is dismissed only if the fling goes the same way as the total
                    // drag, so a row dragged right and flicked back left is kept.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }
                final View downView = mDownView;
                if (downView != null && mSwiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                // The position can be NO_POSITION if the row was not bound to an adapter item when
                // the touch started.
                if (dismiss && mDownCanDismiss && mDownPosition != RecyclerView.NO_POSITION) {
                    mCallbacks.onDismiss(mRecyclerView, new int[]{mDownPosition},
                            dismissRight ? DIRECTION_RIGHT : DIRECTION_LEFT);
                }
                // Read before reset clears it. A swiped gesture's up is reported as consumed by
                // this listener.
                boolean swiped = mSwiping;
                reset();
                return swiped;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null && !mPaused) {
                    // A clickable row took the down; the list hands the gesture over only once it
                    // intercepts it, so the swipe starts from the first move seen here.
                    start(motionEvent);
                }
                // Still no row to track (none under the finger, or none that can be swiped), or
                // swiping is paused.
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                // Swiping starts once horizontal travel passes the slop and vertical travel stays
                // under half of it. With a slop of 16 and dx 40, dy 15 starts a swipe but dy 25
                // does not. Once set, mSwiping stays true until reset.
                if (Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);
                    // Keeps the list from taking over the rest of the gesture as a scroll.
                    mRecyclerView.requestDisallowInterceptTouchEvent(true);
                }
                if (mSwiping && mDownView != null) {
                    // With a slop of 16 and dx 40 to the right, the row moves 24 pixels.
                    mDownView.setTranslationX(deltaX - mSwipingSlop);
                    // Fades linearly to fully transparent at half the width. For a width of 1000,
                    // dx 250 gives alpha 0.5 and dx 500 gives 0.
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Takes the row under the event, if it can be swiped, and the event as the swipe's start.
     */
    private void start(MotionEvent motionEvent) {
        // Looks the row up with the event's view-local coordinates, while the start point is
        // stored in raw coordinates.
        mDownView = mRecyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        if (mDownView != null) {
            mDownPosition = mRecyclerView.getChildAdapterPosition(mDownView);
            // A row that is neither dismissable nor collapsible is dropped. The tracker stays
            // null, so the next move that arrives tries start again.
            if (mDownPosition != RecyclerView.NO_POSITION
                    && (mCallbacks.canDismiss(mDownPosition) || mCallbacks.canCollapse(mDownPosition))) {
                mDownCanDismiss = mCallbacks.canDismiss(mDownPosition);
                mDownX = motionEvent.getRawX();
                mDownY = motionEvent.getRawY();
                // Taken from the platform pool; reset recycles it.
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(motionEvent);
            } else {
                mDownView = null;
            }
        }
    }

    /**
     * Recycles the tracker and returns the gesture fields to their idle values. mViewWidth,
     * mSwipingSlop and mPaused are left unchanged.
     */
    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = RecyclerView.NO_POSITION;
        mSwiping = false;
        mDownCanDismiss = false;
    }
}
