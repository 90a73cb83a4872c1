/*
 * Shows a help overlay for the pedaling charts screen and closes it when the user taps its main
 * layout. The host activity is kept as the controller in onAttach. A tap builds a help-dismissed
 * event bundle and passes it to that controller, which decides how the overlay goes away.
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

public class HelpHistoryDetailPedalingChartsFragment extends Fragment {

    private HistoryController controller;

    /**
     * The arguments bundle is empty because the overlay takes no input.
     */
    public static HelpHistoryDetailPedalingChartsFragment newInstance(){
        Bundle arguments = new Bundle();
        HelpHistoryDetailPedalingChartsFragment fragment = new HelpHistoryDetailPedalingChartsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host that implements HistoryController is kept. Otherwise controller stays null
        // and taps do nothing.
        if(context instanceof HistoryController){
            this.controller = (HistoryController)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves adding the view to the container to the fragment
        // manager.
        View result = inflater.inflate(R.layout.v3_fragment_help_pedaling_history_charts, container, false);

        result.findViewById(R.id.help_main_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(controller != null) {
                    // event 11: close the help overlay
                    Bundle event = HistoryController.Events.make(HistoryController.Events.HELP_DISMISSED);
                    controller.handleEvent(event);
                }
            }
        });
        return result;
    }
}
