/*
 * Full-screen control for an integer value between a minimum and a maximum. The plus and minus
 * buttons move the value by one step, and releasing the seek bar snaps its position to the nearest
 * step. Both user paths go through setProgressInternal, which ignores out-of-range values,
 * notifies the delegate only on a real change, then updates the text and the bar. setProgress from
 * code does the same without notifying.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.v2.gui.TrainerAdjustmentBar.TrainerAdjustmentBarDelegate;

public class FullScreenTrainerAdjustmentBar extends RelativeLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private final StringBuilder valueBuilder = new StringBuilder();

    private TextView subtitleView;
    private TextView valueView;
    private SeekBar seekBar;
    private int progress;
    private int maximum = 100;
    private int minimum;
    private int step = 1;
    private String measurementUnit;

    private TrainerAdjustmentBarDelegate delegate;

    public FullScreenTrainerAdjustmentBar(Context context) {
        super(context);
        initialize();
    }

    public FullScreenTrainerAdjustmentBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public FullScreenTrainerAdjustmentBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        // inflate view
        inflate(getContext(), R.layout.v2_tile_trainer_adjustment_bar_fullscreen, this);

        // get references to views
        View plusButton = findViewById(R.id.plus_button);
        View minusButton = findViewById(R.id.minus_button);
        valueView = findViewById(R.id.level_value);
        seekBar = findViewById(R.id.level_seek_bar);
        subtitleView = findViewById(R.id.subtitle);

        // setup listeners
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Neither this nor setMaximum refreshes the text or the bar; call setProgress afterwards.
     */
    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public void setSubtitle(String text) {
        subtitleView.setText(text);
    }

    /**
     * Values outside the range are ignored silently, and the delegate is never told.
     */
    public void setProgress(int progress) {
        if (progress >= minimum && progress <= maximum) {
            this.progress = progress;
            updateDisplayedValue(progress);
            updateSeekbarProgress();
        }
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setMeasurementUnit(String measurementUnit) {
        this.measurementUnit = measurementUnit;
    }

    public void setDelegate(TrainerAdjustmentBarDelegate delegate) {
        this.delegate = delegate;
    }

    private static double progressToSeekBarValue(int progress, int minimum, int maximum, int seekBarMax) {
        // Example: min 50, max 150, bar max 100, progress 75 gives 100 * 25 / 100 = 25.
        return (double) seekBarMax * (progress - minimum) / (double)(maximum - minimum);
    }

    // Maps a seek bar position back to a progress value rounded to the nearest step
    private static int seekbarValueToProgress(int value, int minimum, int maximum, int seekBarMax, int step) {
        // Example: min 10, max 60, bar max 100, step 5, position 47 gives 23, remainder 3 ≥ 2.5,
        // rounds up to 25, result 35. It rounds down instead if rounding up would pass the
        // maximum.
        int progress   = (int)(value * (double)(maximum-minimum)/(double)seekBarMax);
        int remainder  = progress % step;
        int adjustment = remainder >= ((double)step / 2.0d) && progress + step - remainder <= maximum - minimum ? step-remainder : -remainder;
        return progress + adjustment + minimum;
    }

    /**
     * Intermediate positions are ignored; only the release in onStopTrackingTouch changes the
     * value.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        setProgressInternal(seekbarValueToProgress(seekBar.getProgress(), this.minimum, this.maximum, seekBar.getMax(), this.step));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.minus_button) {
            // A step that would leave the range is rejected, so the value stays at the limit.
            setProgressInternal(this.progress - step);
        } else if (id == R.id.plus_button) {
            setProgressInternal(this.progress + step);
        }
    }

    private void setProgressInternal(int progress) {
        if (progress >= minimum && progress <= maximum) {
            int oldProgress = this.progress;
            this.progress = progress;
            // Releasing the bar on the same step triggers no callback.
            if (oldProgress != this.progress && delegate != null) {
                delegate.onAdjustmentBarValueChanged(progress);
            }
            updateDisplayedValue(progress);
            updateSeekbarProgress();
        }
    }

    private void updateDisplayedValue(int value) {
        valueBuilder.setLength(0);
        valueBuilder.append(value);

        if (!TextUtils.isEmpty(measurementUnit)) {
            valueBuilder.append(measurementUnit);
        }

        valueView.setText(valueBuilder.toString());
    }

    private void updateSeekbarProgress() {
        double position = progressToSeekBarValue(this.progress, this.minimum, this.maximum, seekBar.getMax());
        // The cast truncates toward zero, so the bar may sit slightly below an exact mapping.
        seekBar.setProgress((int) position);
    }
}
