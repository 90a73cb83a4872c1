/*
 * Shows two seek bars for the segment selected in the host editor, one for duration in seconds up
 * to an hour and one for power in watts up to 1000, plus a delete button. It keeps no segment data
 * itself: every read and every change goes through the delegate, which supplies the segment list
 * and selected index and receives the edits. onStart sets the bar ranges before refresh loads the
 * current values, and the delegate must already be set then for the bars to show anything.
 */
package com.torritix.myetraining.v2.basetraining.programmode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Program;

import java.util.List;

public class EditSegmentFragment extends Fragment
        implements View.OnClickListener,
                   SeekBar.OnSeekBarChangeListener {

    /**
     * Duration changes are reported in seconds and power changes in watts, always for the index
     * the delegate reports as selected.
     */
    public interface EditSegmentFragmentDelegate {
        List<Program.Segment> getProgramSegments();
        int getSelectedSegmentIndex();
        void onSegmentDeleted(int segmentIndex);
        void onSegmentPowerChanged(int segmentIndex, int power);
        void onSegmentDurationChanged(int segmentIndex, int durationInSeconds);
        void onSegmentEditingStarted(int segmentIndex);
        void onSegmentEditingEnded(int segmentIndex);
    }

    /**
     * Durations below 15 seconds are snapped up to this value in onProgressChanged.
     */
    private static final int DURATION_LOWER_BOUND = 15;
    private static final int DURATION_UPPER_BOUND = 60 * 60; // in seconds

    private static final int POWER_UPPER_BOUND = 1000; // in watts.

    public static EditSegmentFragment newInstance() {
        return new EditSegmentFragment();
    }

    private EditSegmentFragmentDelegate delegate;
    private View deleteButton;
    private SeekBar durationSeekBar;
    private SeekBar powerSeekBar;

    public void setDelegate(EditSegmentFragmentDelegate delegate) {
        this.delegate = delegate;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.v2_fragment_edit_segment, container, false);

        deleteButton = v.findViewById(R.id.delete_segment_button);
        durationSeekBar = v.findViewById(R.id.duration_seek_bar);
        powerSeekBar = v.findViewById(R.id.power_seek_bar);

        return v;
    }

    /**
     * Converts the selected segment's minutes to whole seconds, capped at the bar maximum.
     * Example: 3.0 minutes gives 180, while 75 minutes is capped at 3600. Returns 0 with no
     * delegate or an out-of-range index.
     */
    private int getDuration() {
        int duration = 0;

        if (delegate != null) {
            List<Program.Segment> segments = delegate.getProgramSegments();
            int selectedIndex = delegate.getSelectedSegmentIndex();
            if (selectedIndex >= 0 && selectedIndex < segments.size()) {
                double rawDuration = segments.get(selectedIndex).getDuration();
                duration = Math.min(DURATION_UPPER_BOUND, (int)(60 * rawDuration));
            }
        }

        return duration;
    }

    /**
     * Same lookup as getDuration; any power above 1000 W is shown at the end of the bar.
     */
    private int getPower() {
        int power = 0;

        if (delegate != null) {
            List<Program.Segment> segments = delegate.getProgramSegments();
            int selectedIndex = delegate.getSelectedSegmentIndex();
            if (selectedIndex >= 0 && selectedIndex < segments.size()) {
                power = Math.min(POWER_UPPER_BOUND, segments.get(selectedIndex).getPower());
            }
        }

        return power;
    }

    @Override
    public void onStart() {
        super.onStart();

        deleteButton.setOnClickListener(this);
        durationSeekBar.setOnSeekBarChangeListener(this);
        // The maxima are set before refresh so setProgress is not clipped to the SeekBar default
        // range.
        durationSeekBar.setMax(DURATION_UPPER_BOUND);

        powerSeekBar.setOnSeekBarChangeListener(this);
        powerSeekBar.setMax(POWER_UPPER_BOUND);

        refresh();
    }

    /**
     * Called again by EditProgramFragment after each edit; progress set from code reports fromUser
     * false, so this does not feed back into the delegate.
     */
    public void refresh() {
        powerSeekBar.setProgress(getPower());
        durationSeekBar.setProgress(getDuration());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are forwarded, and the selected index is read on every change.
        if (fromUser && delegate != null) {
            int selectedSegment = delegate.getSelectedSegmentIndex();
            if (seekBar.getId() == R.id.duration_seek_bar) {
                // Snaps to 15 s. That setProgress call arrives with fromUser false, so the snapped
                // value is reported to the delegate here.
                if (progress < DURATION_LOWER_BOUND) {
                    seekBar.setProgress(DURATION_LOWER_BOUND);
                    delegate.onSegmentDurationChanged(selectedSegment, DURATION_LOWER_BOUND);
                } else if (delegate != null) {
                    delegate.onSegmentDurationChanged(selectedSegment, progress);
                }
            } else if (seekBar.getId() == R.id.power_seek_bar) {
                if (delegate != null) {
                    // A power of 0 is forwarded too; EditProgramFragment ignores it.
                    delegate.onSegmentPowerChanged(selectedSegment, progress);
                }
            }
        }
    }

    /**
     * Touch start and stop bracket a drag, letting the host show and hide its live value readout.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (delegate != null) {
            int selectedSegment = delegate.getSelectedSegmentIndex();
            delegate.onSegmentEditingStarted(selectedSegment);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (delegate != null) {
            int selectedIndex = delegate.getSelectedSegmentIndex();
            delegate.onSegmentEditingEnded(selectedIndex);
        }
    }

    /**
     * Deletes the segment that is selected at the moment of the tap.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.delete_segment_button) {
            if (delegate != null) {
                int segmentIndex = delegate.getSelectedSegmentIndex();
                delegate.onSegmentDeleted(segmentIndex);
            }
        }
    }
}
