/*
 * Shows the help overlay for the video list. Taps on the main layout or on the scroll view's
 * content both go to one listener that sends HELP_DISMISSED to a host implementing
 * RealVideoController.
 */
package com.torritix.myetraining.v3.realvideo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.v2.realvideo.RealVideoController;

public class HelpVideoListFragment extends Fragment {

    private RealVideoController controller;

    /**
     * Shared by both tap targets, so they dismiss the same way.
     */
    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(controller != null) {
                Bundle args = RealVideoController.Events.make(RealVideoController.Events.HELP_DISMISSED);
                controller.handleEvent(args);
            }
        }
    };

    public static HelpVideoListFragment newInstance() {

        Bundle args = new Bundle();

        HelpVideoListFragment fragment = new HelpVideoListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without a RealVideoController host the field stays null and taps do nothing.
        if (context instanceof RealVideoController) {
            controller = (RealVideoController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_fragment_help_video_list, container, false);

        View mainLayout = view.findViewById(R.id.help_main_layout);
        mainLayout.setOnClickListener(dismissListener);

        View child = view.findViewById(R.id.help_scrollview_child);
        // Setting the listener on the scroll content as well means taps on the scrolled help text
        // dismiss too, not only taps on the surrounding layout.
        child.setOnClickListener(dismissListener);

        return view;
    }
}
