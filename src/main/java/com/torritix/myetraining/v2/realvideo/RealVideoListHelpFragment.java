/*
 * Shows a help overlay for the video list. A tap on its main layout sends HELP_DISMISSED to the
 * host RealVideoController, which decides what to show next. The tap does nothing when the
 * fragment is attached to any other host.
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

public class RealVideoListHelpFragment extends Fragment {

    /**
     * Null unless the attaching context implements RealVideoController.
     */
    private RealVideoController container;

    public RealVideoListHelpFragment() {
    }

    public static RealVideoListHelpFragment newInstance() {
        return new RealVideoListHelpFragment();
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

        View view = inflater.inflate(R.layout.v2_fragment_help_realvideo_list, parent , false);


        // The whole overlay is one tap target, so any tap on it closes the help.
        view.findViewById(R.id.help_main_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (container != null) {
                    Bundle bundle = RealVideoController.Events.make(RealVideoController.Events.HELP_DISMISSED);
                    container.handleEvent(bundle);
                }
            }
        });

        return view;
    }
}
