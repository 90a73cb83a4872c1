/*
 * Shows and edits a program's summary: the name in an editable field, plus segment count,
 * duration-weighted average power and total duration, all read from a delegate. refresh pulls the
 * program and its segments from the delegate and redraws every value. Each edit of the name is
 * pushed back through onProgramNameChanged. The delegate must be set before onStart for anything
 * to show, since refresh does nothing without it.
 */
package com.torritix.myetraining.v2.basetraining.programmode;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Program;

import java.util.List;
import java.util.Locale;

public class ProgramDataFragment extends Fragment implements TextWatcher {
    private EditText programNameInput;
    private TextView segmentNumberView;
    private TextView averagePowerView;
    private TextView totalDurationView;
    /**
     * Supplies the program data and receives name edits; while it is null, refresh draws nothing
     * and name edits are not reported.
     */
    private ProgramDataFragementDelegate delegate;

    public void setDelegate(ProgramDataFragementDelegate delegate) {
        this.delegate = delegate;
    }

    public static ProgramDataFragment newInstance() {
        return new ProgramDataFragment();
    }

    @Nullable
    @Override
    public View onCreateView(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.v2_fragment_program_data, container, false);

        programNameInput = view.findViewById(R.id.program_name_input);
        averagePowerView = view.findViewById(R.id.avg_power_value);
        totalDurationView = view.findViewById(R.id.total_duration_value);
        segmentNumberView = view.findViewById(R.id.segment_number_value);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removing first keeps the listener registered once, even though onStart runs again each
        // time the fragment returns to the foreground.
        programNameInput.removeTextChangedListener(this);
        programNameInput.addTextChangedListener(this);
        // The listener is already attached here, so the setText inside refresh also reaches
        // onTextChanged and reports the loaded name back to the delegate.
        refresh();
    }

    public void refresh() {
        if (delegate != null) {
            final List<Program.Segment> programSegments = delegate.getProgramSegments();
            final Program program = delegate.getProgram();
            if (program != null) {
                programNameInput.setText(program.getName());
            }

            // Power is weighted by duration, so longer segments count more. Example: 10 at 100 W
            // and 20 at 200 W give 5000 / 30 = 166.7 W.
            double totalPower = 0d;
            double totalDuration = 0d;
            if (programSegments != null) {
                for (Program.Segment segment : programSegments) {
                    totalDuration += segment.getDuration();
                    totalPower += segment.getPower() * segment.getDuration();
                }
            }
            // With no segments, or with only zero-length segments, the total duration is 0, and 0
            // W is shown instead of dividing by zero.
            final double averagePower = totalDuration > 0d ? totalPower / totalDuration : 0d;

            segmentNumberView.setText(programSegments == null ? "0" : "" + programSegments.size());
            averagePowerView.setText(String.format(Locale.getDefault(),
                    "%.1f %s", averagePower, getString(R.string.unit_watt)));
            // The duration is floored before formatting, so 29.9 shows as 29 rather than being
            // rounded up to 30.
            totalDurationView.setText(String.format(Locale.getDefault(),
                    "%.0f %s", Math.floor(totalDuration), getString(R.string.unit_minutes)));
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing to do here
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int count, int after) {
        if (delegate != null) {
            delegate.onProgramNameChanged(programNameInput.getText().toString());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // nothing to do here
    }

    public interface ProgramDataFragementDelegate {
        Program getProgram();

        List<Program.Segment> getProgramSegments();

        void onProgramNameChanged(String programName);
    }
}
