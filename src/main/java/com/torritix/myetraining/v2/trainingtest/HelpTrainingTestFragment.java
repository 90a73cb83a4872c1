/*
 * Help overlay shared by the training test and the FTP test. newInstance stores an FTP flag in the
 * arguments. onAttach keeps the host as a TrainingTestController or, failing that, as an
 * FtpTestController. onCreateView wires tap-to-dismiss and blanks three text views for the FTP
 * variant, and onStart makes the underlined link request detailed help.
 */
package com.torritix.myetraining.v2.trainingtest;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v3.ftptest.FtpTestController;

/**
 * Fragment holding help for the training test
 */
public class HelpTrainingTestFragment extends Fragment {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(HelpTrainingTestFragment.class);

    private static class Arguments {
        final static String FTP_TEST = KEY_CREATOR.argument("FTP_TEST");
    }
    private TrainingTestController controller;
    /**
     * Each attach sets at most one of these two fields. If the host implements neither interface,
     * both stay null and taps do nothing.
     */
    private FtpTestController ftpTestController;

    private TextView fakeLink;

    /**
     * Passing true selects the FTP variant, whose onCreateView empties three help paragraphs.
     */
    public static HelpTrainingTestFragment newInstance(boolean ftp_test) {
        Bundle args = new Bundle();
        args.putBoolean(Arguments.FTP_TEST, ftp_test);
        HelpTrainingTestFragment fragment = new HelpTrainingTestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static HelpTrainingTestFragment newInstance() {
        return newInstance(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // TrainingTestController is checked first, so a host implementing both interfaces is
        // treated as a training test.
        if(context instanceof TrainingTestController) {
            this.controller = (TrainingTestController) context;
        } else if(context instanceof FtpTestController) {
            this.ftpTestController = (FtpTestController) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_help_training_test, container, false);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(controller != null) {
                    Bundle event = TrainingTestController.Events.make(TrainingTestController.Events.HELP_DISMISSED);
                    controller.handleEvent(event);
                }
                else if(ftpTestController != null) {
                    // The FTP controller receives a dismiss event built from
                    // TrainingTestController's event codes.
                    Bundle event = TrainingTestController.Events.make(TrainingTestController.Events.HELP_DISMISSED);
                    ftpTestController.handleEvent(event);
                }
            }
        };
        View base = view.findViewById(R.id.help_main_layout);
        base.setOnClickListener(listener);
        base = view.findViewById(R.id.help_scrollview_child);
        base.setOnClickListener(listener);

        // we'll hide some text if we're using this for the FTP test
        TextView textView4 = view.findViewById(R.id.customFontTextView4);
        TextView textView3 = view.findViewById(R.id.customFontTextView3);
        TextView textView2 = view.findViewById(R.id.customFontTextView2);

        // With no arguments, for example when the fragment is built with the plain constructor
        // instead of newInstance, the full text is kept.
        Bundle arguments = getArguments();
        if(arguments != null) {
            boolean isFtp = arguments.getBoolean(Arguments.FTP_TEST, false);
            if(isFtp) {
                // The views stay in the layout and keep their space; only their text is emptied.
                textView4.setText("");
                textView3.setText("");
                textView2.setText("");
            }
        }

        // underline the fake link
        fakeLink = view.findViewById(R.id.fake_link);
        // The link view may be missing from the layout, so it is null-checked here and again in
        // onStart.
        if(fakeLink != null)
            fakeLink.setPaintFlags(fakeLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // set the click listener for the fake link
        if(fakeLink != null) {
            // The listener is set again on each onStart. It sends DETAILED_HELP_REQUESTED only to
            // a training test controller, so for an FTP host the link does nothing.
            fakeLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(controller != null) {
                        Bundle event = TrainingTestController.Events.make(TrainingTestController.Events.DETAILED_HELP_REQUESTED);
                        controller.handleEvent(event);
                    }
                }
            });
        }
    }
}
