/*
 * Shows a help overlay for the history filters and dismisses it on tap. The label text is a
 * localized format string filled with the user's distance unit. The unit is read from the
 * controller's parameters while the view is built. Because onAttach runs before onCreateView, the
 * controller is already known at that point if the host implements HistoryController.
 */
package com.torritix.myetraining.v3.history;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.v2.history.HistoryController;

public class HelpHistoryFilterFragment extends Fragment {

    private HistoryController controller;

    /**
     * No arguments bundle is set, so getArguments() returns null here, and nothing in this class
     * reads it.
     */
    public static HelpHistoryFilterFragment newInstance(){
        HelpHistoryFilterFragment result = new HelpHistoryFilterFragment();

        return result;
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
        View result = inflater.inflate(R.layout.v3_fragment_help_history_filter, container, false);

        String helpText;
        // Kilometers are the default. Miles replace them only when a controller exists, its
        // parameters are non-null, and they report MILES. For example, a null Parameters object
        // leaves the km text.
        String unitString = getString(R.string.unit_km);
        if(controller != null) {
            Parameters parameters = controller.getParameters();
            if(parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES){
                unitString = getString(R.string.unit_miles);
            }
        }
        // The chosen unit string fills the placeholder of help_history_filters_2. The unit is
        // fixed when the view is created, so a later unit change shows only after the view is
        // rebuilt.
        helpText = getString(R.string.help_history_filters_2, unitString);

        TextView label = (TextView)result.findViewById(R.id.help_history_filters_label);
        label.setText(helpText);

        // Only the main layout dismisses the overlay, and only when a controller is present.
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
