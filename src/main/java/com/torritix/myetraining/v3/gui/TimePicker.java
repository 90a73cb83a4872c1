/*
 * Lays out three NumberPicker wheels side by side, with hours from 0 to 23 and minutes and seconds
 * from 0 to 59, and reports the combined time whenever a wheel moves. The view registers itself as
 * the value-change listener of every wheel. On any change it reads all three current values, so
 * the OnTimeChangedListener always gets the full hours, minutes and seconds triple rather than
 * only the wheel that moved.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Picks a duration as hours, minutes and seconds, one wheel each.
 */
public class TimePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

    public interface OnTimeChangedListener {
        void onTimeChanged(TimePicker view, int hours, int minutes, int seconds);
    }

    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker secondPicker;
    private OnTimeChangedListener listener;

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Each addPicker call appends a child, so this call order fixes the left-to-right order as
        // hours, minutes, seconds.
        hourPicker = addPicker(context, 23);
        minutePicker = addPicker(context, 59);
        secondPicker = addPicker(context, 59);
    }

    private NumberPicker addPicker(Context context, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setOnValueChangedListener(this);
        // Zero width with weight 1 on each wheel splits the row's width into three equal parts,
        // whatever the digits' widths.
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return picker;
    }

    public void setCurrentHour(int hour) {
        hourPicker.setValue(hour);
    }

    public void setCurrentMinute(int minute) {
        minutePicker.setValue(minute);
    }

    public void setCurrentSecond(int second) {
        secondPicker.setValue(second);
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // The picker that changed and oldVal/newVal are ignored; the three wheels are read afresh,
        // so a minute change still reports the current hour and second.
        if (listener != null) {
            listener.onTimeChanged(this, hourPicker.getValue(), minutePicker.getValue(), secondPicker.getValue());
        }
    }
}
