/*
 * A numeric stepper with plus and minus buttons: pressing and holding a button changes the value
 * repeatedly, in steps that grow the longer it is held. A touch-down starts a repeating task on
 * the view's handler, and release or cancel stops it. Each tick computes an exponential step,
 * clamps the new value to the minimum and maximum, and reports any change to the delegate. It then
 * redraws the value followed by the optional unit.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torritix.myetraining.R;

public class TrainerAdjustmentBar extends RelativeLayout implements View.OnTouchListener {
    private View plusButton;
    private View minusButton;
    private TextView valueView;
    private TextView subtitleView;
    private int minimum = 0;
    private int maximum = 100;
    private int progress;
    private int step = 1;
    private String measurementUnit;
    private final StringBuilder valueBuilder = new StringBuilder();
    private com.torritix.myetraining.v2.gui.TrainerAdjustmentBar.TrainerAdjustmentBarDelegate delegate;

    /**
     * Exponent for the dynamic step. It is set to 1 on press, grows by 0.45 each tick, and is
     * reset to 0 on stop.
     */
    private double ticks;
    private boolean isIncreasing;
    private boolean isDecreasing;

    /**
     * Runs one tick, then re-posts itself only while a direction flag is still set, so clearing
     * the flags also ends the loop.
     */
    private Runnable adjustTask = new Runnable() {
        @Override
        public void run() {
            onTick();
            if (isIncreasing || isDecreasing) {
                getHandler().postDelayed(this, 250);
            }
        }
    };

    public TrainerAdjustmentBar(Context context) {
        super(context);
        initialize();
    }

    public TrainerAdjustmentBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public TrainerAdjustmentBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public void setSubtitle(String subtitle) {
        this.subtitleView.setText(subtitle);
    }

    /**
     * Values outside the bounds are ignored rather than clamped. The delegate is not notified, so
     * external updates do not echo back as user changes.
     */
    public void setProgress(int progress) {
        if (progress < this.minimum || progress > this.maximum) {
            return;
        }

        this.progress = progress;
        this.updateDisplayedValue(progress);
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setMeasurementUnit(String measurementUnit) {
        this.measurementUnit = measurementUnit;
    }

    public void setDelegate(com.torritix.myetraining.v2.gui.TrainerAdjustmentBar.TrainerAdjustmentBarDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * All four constructors go through here, so the child views exist before any setter touches
     * them.
     */
    private void initialize() {
        this.inflate(getContext(), R.layout.v2_tile_trainer_adjustment_bar_2, this);
        this.plusButton = findViewById(R.id.plus_button);
        this.minusButton = findViewById(R.id.minus_button);
        this.valueView = findViewById(R.id.level_value);
        this.subtitleView = findViewById(R.id.subtitle);

        this.plusButton.setOnTouchListener(this);
        this.minusButton.setOnTouchListener(this);
    }

    /**
     * Clamps rather than rejects, so a large dynamic step lands exactly on the bound. The delegate
     * fires only on a real change, so holding a button at a bound stays silent.
     */
    private void setProgressInternal(int progress) {
        if (progress > this.maximum) {
            progress = this.maximum;
        } else if (progress < this.minimum) {
            progress = this.minimum;
        }

        int oldProgress = this.progress;
        this.progress = progress;

        if (oldProgress != progress && this.delegate != null) {
            this.delegate.onAdjustmentBarValueChanged(progress);
        }

        this.updateDisplayedValue(progress);
    }

    /**
     * The unit is appended with no separator, so progress 40 with unit "%" shows "40%". The
     * builder is reused across ticks.
     */
    private void updateDisplayedValue(int progress) {
        this.valueBuilder.setLength(0);
        this.valueBuilder.append(progress);

        if (!TextUtils.isEmpty(measurementUnit)) {
            this.valueBuilder.append(this.measurementUnit);
        }

        valueView.setText(this.valueBuilder.toString());
    }

    /**
     * Clearing the opposite flag first keeps at most one direction active.
     */
    private void startIncreasing() {
        this.isDecreasing = false;
        this.isIncreasing = true;
        this.ticks = 1d;
        this.getHandler().post(adjustTask);
    }

    private void startDecreasing() {
        this.isIncreasing = false;
        this.isDecreasing = true;
        this.ticks = 1d;
        this.getHandler().post(adjustTask);
    }

    /**
     * Removing the pending callback stops the next tick immediately instead of waiting for the
     * task to see the cleared flags.
     */
    private void stopAdjusting() {
        this.getHandler().removeCallbacks(adjustTask);
        this.ticks = 0d;
        this.isIncreasing = false;
        this.isDecreasing = false;
    }

    /**
     * With step 1 the growth base is 1.2, so speed rises gently. Otherwise the step itself is the
     * base.
     */
    private double getBase() {
        return this.step == 1 ? 1.2d : this.step;
    }

    // Grows exponentially with the hold time, rounded to the nearest multiple of step
    private int getDynamicStep(double ticks) {
        // With step 5 at ticks 1.9, 5^1.9 is about 21.3, which truncates to 21; mod is 1, which is
        // not above 5/2=2, so the result rounds down to 20. With step 1 the early ticks give 1.
        int temp = (int) Math.pow(getBase(), ticks);
        int mod = temp % this.step;
        if (mod != 0) {
            // step / 2 is integer division, so for step 5 a remainder of 3 or more rounds up and 1
            // or 2 rounds down.
            if (mod > step / 2) {
                temp = temp + (step - mod);
            } else {
                temp = temp - mod;
            }
        }

        return temp;
    }

    private void onTick() {
        int step = this.getDynamicStep(this.ticks);
        if (this.isIncreasing) {
            this.setProgressInternal(progress + step);
        } else if (this.isDecreasing) {
            this.setProgressInternal(progress - step);
        }

        // The exponent advances after the step is applied, so the first tick always uses ticks =
        // 1.
        this.ticks += 0.45d;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Disabled buttons get no auto-repeat.
        if (!v.isClickable()) {
            return false;
        }

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.plus_button:
                    this.startIncreasing();
                    break;
                case R.id.minus_button:
                    this.startDecreasing();
                    break;
                default:
                    break;
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            this.stopAdjusting();
        }

        // Returning false lets the button's own press and click handling still run.
        return false;
    }
}
