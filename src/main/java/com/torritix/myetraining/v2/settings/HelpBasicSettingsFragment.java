/*
 * Shows the basic-settings help overlay and sends HELP_DISMISSED to the host SettingsController
 * when its main layout is tapped; without such a host, the tap does nothing.
 */
package com.torritix.myetraining.v2.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class HelpBasicSettingsFragment extends Fragment {

    private SettingsController container;

    public static HelpBasicSettingsFragment newInstance() {
        return new HelpBasicSettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsController) {
            this.container = (SettingsController) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_fragment_help_basic_settings, container, false);
        View mainView = v.findViewById(R.id.help_main_layout);
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The onCreateView parameter is also named container and hides the field, so the
                // listener names the field through HelpBasicSettingsFragment.this.
                if (HelpBasicSettingsFragment.this.container != null) {
                    Bundle event = SettingsController.Events.make(SettingsController.Events.HELP_DISMISSED);
                    HelpBasicSettingsFragment.this.container.handleEvent(event);
                }
            }
        });
        return v;
    }

}
