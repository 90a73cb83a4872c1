/*
 * Shows five stars, each an ImageView whose ClipDrawable level sets how much of the star is
 * filled. The constructors inflate the layout, collect the five drawables and attach a touch
 * listener. Dragging across the widget fills stars up to the finger and reports a rating from 1 to
 * 5 to the registered listener, unless the widget is read-only. setRating displays a rating that
 * may include a fraction by filling whole stars and clipping the next one.
 */
package com.torritix.myetraining.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ClipDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torritix.myetraining.R;

public class StarRatingBar extends FrameLayout {

    public interface OnRatingChangedListener {
        void onRatingChanged(int rating);
    }

    /**
     * Index order matches the left-to-right star ids star0_clip to star4_clip, which the touch
     * code relies on when filling from index 0.
     */
    private final ClipDrawable[] stars = new ClipDrawable[5];
    private static final int STAR_NUMBER = 5;
    private OnRatingChangedListener listener;
    private float starHorizontalPadding;
    /**
     * Read once during initialization and not updated after later layout passes.
     */
    private float starWidth;
    private boolean isReadOnly;

    public StarRatingBar(Context context) {
        super(context);
        initialize(null);
    }

    public StarRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public StarRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    private void initialize(AttributeSet attrs) {
        if (attrs == null) {
            // A widget built from code without attributes is always read-only; only XML attributes
            // can make it editable.
            isReadOnly = true;
        } else {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.StarRatingBar);
            // Index 0 of the StarRatingBar styleable; an absent attribute leaves the widget
            // editable.
            isReadOnly = typedArray.getBoolean(0, false);
            typedArray.recycle();
        }
        LayoutInflater.from(getContext()).inflate(R.layout.widget_star_rating_bar, this);
        ImageView imgStar1 = (ImageView) findViewById(R.id.star0_clip);
        ImageView imgStar2 = (ImageView) findViewById(R.id.star1_clip);
        ImageView imgStar3 = (ImageView) findViewById(R.id.star2_clip);
        ImageView imgStar4 = (ImageView) findViewById(R.id.star3_clip);
        ImageView imgStar5 = (ImageView) findViewById(R.id.star4_clip);
        stars[0] = (ClipDrawable) imgStar1.getDrawable();
        stars[1] = (ClipDrawable) imgStar2.getDrawable();
        stars[2] = (ClipDrawable) imgStar3.getDrawable();
        stars[3] = (ClipDrawable) imgStar4.getDrawable();
        stars[4] = (ClipDrawable) imgStar5.getDrawable();
        starHorizontalPadding = getContext().getResources().getDimension(R.dimen.star_rating_horizontal_padding);
        starWidth = (float) imgStar1.getWidth();
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isReadOnly) {
                    return false;
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Claiming ACTION_DOWN keeps this view receiving the following move events
                        // of the same gesture.
                        return true;
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            float x = event.getX();
                            // Example: padding 8 and width 40 give a 48 px slot; x = 240 gives 240
                            // / 48 * 0.2 = 1, so stars 0 and 1 fill. The cast truncates toward
                            // zero, so small negative x also yields 0.
                            int rating = (int) (x / (starHorizontalPadding + starWidth) * 0.2f);
                            for (int i = 0; i < STAR_NUMBER; i++) {
                                if (i <= rating) {
                                    stars[i].setLevel(10000);
                                } else {
                                    stars[i].setLevel(0);
                                }
                            }
                            if (listener != null) {
                                // The fill covers indices 0 to rating, so the count shown is
                                // rating + 1; clamping keeps the reported value in 1 to 5 when x
                                // runs past the last star, for example rating 8 becomes 9 and then
                                // 5.
                                rating++;
                                if (rating <= 0) {
                                    rating = 1;
                                } else if (rating > STAR_NUMBER) {
                                    rating = STAR_NUMBER;
                                }
                                listener.onRatingChanged(rating);
                            }
                            return true;
                        } else {
                            event.getAction();
                            // Up and cancel events are not consumed, so a tap without movement
                            // changes nothing.
                            return false;
                        }
                    }
                }
            }
        });
    }

    public void setOnRatingChangedListener(OnRatingChangedListener listener) {
        // Only one listener is held; a new call replaces the previous one, and null stops the
        // callbacks.
        this.listener = listener;
    }

    /**
     * Level 10000 is a full ClipDrawable, so 3.5 fills stars 0 to 2 and sets star 3 to 5000; all
     * stars are emptied first.
     */
    public void setRating(double value) {
        int i;
        for (i = 0; i < STAR_NUMBER; i++) {
            this.stars[i].setLevel(0);
        }
        for (i = 0; i < (int) value; i++) {
            this.stars[i].setLevel(10000);
        }
        // The fractional part partially fills the next star
        if (((int) value) < STAR_NUMBER && value % 1.0 != 0.0d) {
            this.stars[(int) value].setLevel((int) ((10000.0d * (value % 1.0d))));
        }
    }
}
