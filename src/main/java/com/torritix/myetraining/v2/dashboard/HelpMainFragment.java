/*
 * Shows a help overlay that a single tap dismisses through the host. A tap anywhere on the help
 * layout sends HELP_DISMISSED to the DashboardController, which decides what follows. The fragment
 * keeps no arguments and holds no state besides the host reference.
 */
package com.torritix.myetraining.v2.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class HelpMainFragment extends Fragment {

    /**
     * Holds the host controller despite its name. The onCreateView parameter with the same name
     * shadows it, which is why the listener has to write HelpMainFragment.this.container.
     */
    private DashboardController container;

    public static HelpMainFragment newInstance() {
        return new HelpMainFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DashboardController) {
            this.container = (DashboardController) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_help_main, container, false);
        View helpMainLayout = view.findViewById(R.id.help_main_layout);
        helpMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Null when the host is not a DashboardController, in which case the tap is
                // ignored.
                if (HelpMainFragment.this.container != null) {
                    Bundle event = DashboardController.Events.make(DashboardController.Events.HELP_DISMISSED);
                    HelpMainFragment.this.container.handleEvent(event);
                }
            }
        });
        return view;
    }
}
