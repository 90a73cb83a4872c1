/*
 * Shows the help overlay for the real-video filter. A tap anywhere on its main layout sends
 * HELP_DISMISSED to the host when the host implements RealVideoController; otherwise the tap has
 * no effect.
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

public class HelpRealvideoFilterFragment extends Fragment {

    private RealVideoController controller;

    public static HelpRealvideoFilterFragment newInstance() {

        Bundle args = new Bundle();

        HelpRealvideoFilterFragment fragment = new HelpRealvideoFilterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host implementing RealVideoController receives the dismiss event; otherwise the
        // field stays null.
        if (context instanceof RealVideoController) {
            controller = (RealVideoController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_fragment_help_realvideo_filter, container, false);

        View mainLayout = view.findViewById(R.id.help_main_layout);
        // The whole overlay acts as one dismiss target; the controller decides what dismissing
        // does.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(controller != null) {
                    Bundle args = RealVideoController.Events.make(RealVideoController.Events.HELP_DISMISSED);
                    controller.handleEvent(args);
                }
            }
        });

        return view;
    }
}
