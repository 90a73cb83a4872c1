/*
 * Shows a help overlay over the map list and reports when it is dismissed. The host is stored in
 * onAttach only if it implements MapController. A tap anywhere on the main help layout then sends
 * HELP_DISMISSED through handleEvent; with no such host the tap does nothing.
 */
package com.torritix.myetraining.v2.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class HelpMapListFragment extends Fragment {
    private MapController container;

    public static HelpMapListFragment newInstance() {
        return new HelpMapListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MapController) {
            this.container = (MapController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_help_map_list, container, false);
        view.findViewById(R.id.help_main_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays null when the host activity is not a MapController, so the click is
                // ignored.
                if (HelpMapListFragment.this.container != null) {
                    Bundle ev = MapController.Events.make(MapController.Events.HELP_DISMISSED);
                    HelpMapListFragment.this.container.handleEvent(ev);
                }
            }
        });
        return view;
    }
}
