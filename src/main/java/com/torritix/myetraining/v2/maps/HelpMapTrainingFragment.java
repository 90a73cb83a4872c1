/*
 * Shows help over the map screen and reports taps as HELP_DISMISSED. onAttach stores the host if
 * it is a MapController, and onCreateView uses its isInEditMode to pick the edit or training
 * layout. onStart then hides the edit-map area when the current map was GPS-recorded.
 */
package com.torritix.myetraining.v2.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class HelpMapTrainingFragment extends Fragment {
    private MapController controller;
    private View editMapContainer;
    /**
     * One listener serves both the root help layout and the scroll child, so a tap on either
     * dismisses the help; it sends nothing when no controller was attached.
     */
    private final View.OnClickListener dismissClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (controller != null) {
                Bundle ev = MapController.Events.make(MapController.Events.HELP_DISMISSED);
                controller.handleEvent(ev);
            }
        }
    };

    public static HelpMapTrainingFragment newInstance() {
        return new HelpMapTrainingFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MapController) {
            this.controller = (MapController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // onAttach runs before onCreateView, so the layout matches the edit mode at creation time;
        // with no controller the training layout is used.
        if (controller != null && controller.isInEditMode()) {
            view = inflater.inflate(R.layout.v3_fragment_help_map_edit, container, false);
        } else {
            view = inflater.inflate(R.layout.v2_fragment_help_map_training, container, false);
        }
        if (view != null) {
            // Null when the inflated layout has no such view, which is why onStart checks it
            // before hiding it.
            this.editMapContainer = view.findViewById(R.id.ghost_edit_map_container);
            view.findViewById(R.id.help_main_layout).setOnClickListener(dismissClicklistener);
            View child = view.findViewById(R.id.help_scrollview_child);
            if (child != null) {
                child.setOnClickListener(dismissClicklistener);
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (controller != null && controller.getMap() != null) {
            if (controller.getMap().isGpsRecorded() && editMapContainer != null) {
                editMapContainer.setVisibility(View.INVISIBLE);
            }
        }
    }
}
