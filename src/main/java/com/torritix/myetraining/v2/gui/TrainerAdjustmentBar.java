/*
 * A compound control for picking an integer between a minimum and a maximum, by plus and minus
 * buttons that move by step or by releasing a seek bar whose position is mapped onto the range and
 * rounded to the step. Each accepted value is shown as text with an optional unit and copied back
 * onto the seek bar. User changes reach the delegate, values set from code do not.
 */
package com.torritix.myetraining.v2.gui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torritix.myetraining.R;

public class TrainerAdjustmentBar extends RelativeLayout
        implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private final StringBuilder valueBuilder = new StringBuilder();

    private TextView valueView;
    private SeekBar seekBar;

    private int maximum = 100;
    private int minimum;
    private int progress;
    private int step = 1;

    private String measurementUnit;

    private TrainerAdjustmentBarDelegate delegate;

    public TrainerAdjustmentBar(Context context) {
        super(context);
        initialize();
    }

    public TrainerAdjustmentBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public TrainerAdjustmentBar(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initialize();
    }

    private void initialize() {
        // Inflates into this view itself, so the layout must hold all four ids looked up below or
        // the listener calls fail.
        inflate(getContext(), R.layout.v2_tile_trainer_adjustment_bar, this);
        View plusButton = findViewById(R.id.plus_button);
        View minusButton = findViewById(R.id.minus_button);
        valueView = findViewById(R.id.level_value);
        seekBar = findViewById(R.id.level_seek_bar);

        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Changing a bound leaves the current progress, label and seek bar as they are until the next
     * setProgress or user change.
     */
    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    /**
     * Values outside minimum..maximum are ignored, and this path never calls the delegate.
     */
    public void setProgress(int value) {
        if (value >= minimum && value <= maximum) {
            progress = value;
            updateDisplayedValue(progress);
            updateSeekbarProgress();
        }
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setMeasurementUnit(String unit) {
        measurementUnit = unit;
    }

    public void setDelegate(TrainerAdjustmentBarDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Left empty: dragging changes neither value nor label; only the release in
     * onStopTrackingTouch does.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (isEnabled()) {
            final int seekbarValue = seekBar.getProgress();
            final int progress = seekbarValueToProgress(seekbarValue, minimum, maximum, seekBar.getMax(), step);
            setProgressInternal(progress);
        }
    }

    @Override
    public void onClick(View view) {
        if (!isEnabled()) {
            return;
        }

        switch (view.getId()) {
            case R.id.minus_button:
                // A step that would leave the range is dropped, not clamped: with maximum 100,
                // step 5 and progress 98, plus does nothing.
                setProgressInternal(progress - step);
                break;
            case R.id.plus_button:
                setProgressInternal(progress + step);
                break;
        }
    }

    /**
     * Linear mapping: minimum 20, maximum 220, seek bar max 100 and progress 70 give 100 * 50 /
     * 200 = 25.
     */
    private static double progressToSeekBarValue(final int progress, final int minimum,
                                                 final int maximum, final int seekbarMax) {
        return (double) seekbarMax * (progress - minimum) / (double) (maximum - minimum);
    }

    // Converts the seek bar position back to a value, rounded to the nearest multiple of step
    private static int seekbarValueToProgress(final int seekbarValue, final int minimum, final int maximum,
                                              final int seekbarMax, final int step) {
        // Offset from minimum, truncated: position 43 of 100 on a 0..100 range gives 43.
        final int calculatedProgress = (int) ((double) seekbarValue * (maximum - minimum) / (double) seekbarMax);
        final int remainder = calculatedProgress % step;
        // Rounds up when the remainder is at least half a step and the result stays in range,
        // otherwise down; with step 5, 43 becomes 45 and 41 becomes 40. Multiples count from
        // minimum, which is added only afterwards.
        final int coercedRemainder = (remainder >= step / 2.0
                && calculatedProgress + step - remainder <= maximum - minimum ? step - remainder : -remainder);

        return calculatedProgress + coercedRemainder + minimum;
    }

    private void setProgressInternal(final int progress) {
        if (progress >= minimum && progress <= maximum) {
            final int previousProgress = this.progress;
            this.progress = progress;

            // Only real changes are reported, so a release that rounds to the current value
            // reports nothing.
            if (previousProgress != progress && delegate != null) {
                delegate.onAdjustmentBarValueChanged(progress);
            }

            updateDisplayedValue(progress);
            // Snaps the seek bar to the accepted value, so a release between steps jumps to the
            // rounded position.
            updateSeekbarProgress();
        }
    }

    private void updateDisplayedValue(int value) {
        valueBuilder.setLength(0);
        valueBuilder.append(value);

        // The unit is appended with no separator, so 90 with "rpm" shows "90rpm"; a null or empty
        // unit shows the bare number.
        if (!TextUtils.isEmpty(measurementUnit)) {
            valueBuilder.append(measurementUnit);
        }

        valueView.setText(valueBuilder.toString());
    }

    private void updateSeekbarProgress() {
        final double seekbarProgress = progressToSeekBarValue(progress, minimum, maximum, seekBar.getMax());
        // The scaled position is truncated, not rounded.
        seekBar.setProgress((int) seekbarProgress);
    }

    /**
     * Called with the new value after a button press or seek bar release changes it.
     */
    public interface TrainerAdjustmentBarDelegate {
        void onAdjustmentBarValueChanged(int value);
    }
}
