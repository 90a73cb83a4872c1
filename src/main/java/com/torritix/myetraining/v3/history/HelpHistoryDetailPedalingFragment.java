package com.torritix.myetraining.v3.history;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.v2.history.HistoryController;

public class HelpHistoryDetailPedalingFragment extends Fragment {

    private HistoryController controller;

    /**
     * One listener instance serves both views. It reads controller at click time, so it only acts
     * once onAttach has stored a HistoryController host.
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
     * The arguments bundle is empty because the overlay takes no input.
     */
    public static HelpHistoryDetailPedalingFragment newInstance(){
        Bundle arguments = new Bundle();
        HelpHistoryDetailPedalingFragment fragment = new HelpHistoryDetailPedalingFragment();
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
        View result = inflater.inflate(R.layout.v3_fragment_help_pedaling_history_detail, container, false);

        // Both the outer layout and the scroll view's child get the listener, so a tap dismisses
        // whether it lands on the frame or on the scrolled content.
        result.findViewById(R.id.help_main_layout).setOnClickListener(dismissListener);
        result.findViewById(R.id.help_scrollview_child).setOnClickListener(dismissListener);
        return result;
    }
}
