/*
 * Shows a help overlay for the training screen. Taps on the main layout and on the scroll view's
 * child share one listener that sends HELP_DISMISSED to the host RealVideoController. With any
 * other host, the taps do nothing.
 */
package com.torritix.myetraining.v2.realvideo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class RealVideoTrainingHelpFragment extends Fragment {

    /**
     * Null unless the attaching context implements RealVideoController.
     */
    private RealVideoController container;
    public RealVideoTrainingHelpFragment() {
    }

    public static RealVideoTrainingHelpFragment newInstance() {
        return new RealVideoTrainingHelpFragment();
    }

    @Override
    public void onAttach(@NonNull Context context){
        super.onAttach(context);

        if(context instanceof RealVideoController){
            container = (RealVideoController) context;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.v2_fragment_help_real_video_training, parent , false);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (container != null) {
                    Bundle bundle = RealVideoController.Events.make(RealVideoController.Events.HELP_DISMISSED);
                    container.handleEvent(bundle);
                }
            }
        };
        // The scroll view's child takes its own clicks, so it gets the same listener; otherwise
        // taps on the scrolled content would not dismiss the help.
        view.findViewById(R.id.help_main_layout).setOnClickListener(onClickListener);
        view.findViewById(R.id.help_scrollview_child).setOnClickListener(onClickListener);
        return view;
    }

}
