/*
 * Shows the help overlay for the video detail screen, with a label and pointer describing the
 * bottom button. newInstance stores the button's enabled flag and state in the arguments, and
 * onCreateView reads them to choose the label text or hide label and pointer. A tap on the main
 * layout sends HELP_DISMISSED to a host implementing RealVideoController.
 */
package com.torritix.myetraining.v3.realvideo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.realvideo.RealVideoController;

public class HelpVideoDetailFragment extends Fragment {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(HelpVideoDetailFragment.class);

    /**
     * Argument keys built by KEY_CREATOR so they are tied to this class.
     */
    private static class Arguments {
        public static final String BOTTOM_BUTTON_STATE = KEY_CREATOR.argument("BOTTOM_BUTTON_STATE");
        public static final String BOTTOM_BUTTON_ENABLED = KEY_CREATOR.argument("BOTTOM_BUTTON_ENABLED");
    }

    private RealVideoController controller;

    /**
     * The state code picks the label text in onCreateView: 2 and 3 have their own strings, and any
     * other value uses the default one.
     */
    public static HelpVideoDetailFragment newInstance(boolean bottomButtonEnabled, int bottomButtonState) {
        Bundle args = new Bundle();

        args.putInt(Arguments.BOTTOM_BUTTON_STATE, bottomButtonState);
        args.putBoolean(Arguments.BOTTOM_BUTTON_ENABLED, bottomButtonEnabled);

        HelpVideoDetailFragment fragment = new HelpVideoDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RealVideoController) {
            controller = (RealVideoController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_fragment_help_video_detail, container, false);

        // Defaults used when there are no arguments: the label and pointer are hidden.
        boolean enabled = false;
        int buttonState = 0;

        Bundle args = getArguments();
        if(args != null) {
            enabled = args.getBoolean(Arguments.BOTTOM_BUTTON_ENABLED);
            buttonState = args.getInt(Arguments.BOTTOM_BUTTON_STATE);
        }

        View mainLayout = view.findViewById(R.id.help_main_layout);
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(controller != null) {
                    Bundle args = RealVideoController.Events.make(RealVideoController.Events.HELP_DISMISSED);
                    controller.handleEvent(args);
                }
            }
        });

        TextView textView = (TextView) view.findViewById(R.id.help_save_label);
        View pointer = view.findViewById(R.id.help_save_indicator);
        // INVISIBLE rather than GONE keeps the label's layout space when the button is disabled.
        if (!enabled) {
            textView.setVisibility(View.INVISIBLE);
            pointer.setVisibility(View.INVISIBLE);
        } else {
            // Example: state 2 shows help_video_detail_3, state 3 shows help_video_list_7, and a
            // state of 0 or 5 shows help_video_detail_4.
            if (buttonState == 2) {
                textView.setText(R.string.help_video_detail_3);
            } else if(buttonState == 3) {
                textView.setText(R.string.help_video_list_7);
            } else {
                textView.setText(R.string.help_video_detail_4);
            }

            pointer.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
        }

        return view;
    }
}
