/*
 * Shows a help overlay for the pedaling info view, and a tap on the frame or on the scrolled
 * content closes it. A single listener field is set on both views and forwards a help-dismissed
 * event to the host activity. The host is stored in onAttach only if it implements
 * HistoryController.
 */
package com.torritix.myetraining.v3.history;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.v2.history.HistoryController;

public class HelpHistoryDetailPedalingInfoFragment extends Fragment {

    private HistoryController controller;

    /**
     * This listener is created with the fragment and reused for both views. Its null check covers
     * hosts that are not a HistoryController.
     */
    private final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(controller != null){
                // event 11: close the help overlay
                Bundle event = HistoryController.Events.make(HistoryController.Events.HELP_DISMISSED);
                controller.handleEvent(event);
            }
        }
    };

    /**
     * The fragment needs no input, so its arguments bundle stays empty.
     */
    public static HelpHistoryDetailPedalingInfoFragment newInstance(){
        Bundle arguments = new Bundle();
        HelpHistoryDetailPedalingInfoFragment fragment = new HelpHistoryDetailPedalingInfoFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof HistoryController){
            this.controller = (HistoryController)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.v3_fragment_help_pedaling_history_info, container, false);

        // The listener is set on two views so the whole visible overlay, scrolled or not, responds
        // to a tap.
        result.findViewById(R.id.help_main_layout).setOnClickListener(dismissListener);
        result.findViewById(R.id.help_scrollview_child).setOnClickListener(dismissListener);

        return result;
    }
}
