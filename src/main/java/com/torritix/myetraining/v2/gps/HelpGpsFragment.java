/*
 * Shows a help overlay; tapping anywhere on its main layout sends HELP_DISMISSED to the hosting
 * GpsController, and nothing is sent when the activity does not implement that interface.
 */
package com.torritix.myetraining.v2.gps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class HelpGpsFragment extends Fragment {
    private GpsController container;
    public static HelpGpsFragment newInstance() {
        return new HelpGpsFragment();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof GpsController) {
            container = (GpsController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_fragment_help_gps, container, false);
        View helpMainLayout = v.findViewById(R.id.help_main_layout);
        helpMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is named through the outer class because onCreateView's ViewGroup
                // parameter, also called container, hides it here.
                if (HelpGpsFragment.this.container != null) {
                    Bundle data = GpsController.Events.make(GpsController.Events.HELP_DISMISSED);
                    HelpGpsFragment.this.container.handleEvent(data);
                }
            }
        });
        return v;
    }
}
