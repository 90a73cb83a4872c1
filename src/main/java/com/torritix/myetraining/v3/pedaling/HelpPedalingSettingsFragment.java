/*
 * Shows the pedaling settings help and closes it with a tap. onAttach keeps the host as controller
 * only when it implements PedalingController. One listener, shared by the main layout and the
 * scroll view's child, sends HELP_DISMISSED to it; with no controller, a tap does nothing.
 * newInstance attaches an empty argument bundle.
 */
package com.torritix.myetraining.v3.pedaling;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class HelpPedalingSettingsFragment extends Fragment {
    private PedalingController controller;

    /**
     * Built with the fragment but reads controller only at click time, so it sees the host set
     * later in onAttach.
     */
    private final View.OnClickListener dismissListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (controller != null) {
                final Bundle event = PedalingController.Events.make(PedalingController.Events.HELP_DISMISSED);
                controller.handleEvent(event);
            }
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of HelpPedalingSettingsFragment.
     */
    public static HelpPedalingSettingsFragment newInstance() {
        // Empty, since this fragment takes no arguments.
        final Bundle arguments = new Bundle();

        final HelpPedalingSettingsFragment fragment = new HelpPedalingSettingsFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PedalingController) {
            controller = (PedalingController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.v3_fragment_help_pedaling_settings, container, false);

        View v = view.findViewById(R.id.help_main_layout);
        // Neither view is null-checked, so the layout must contain both ids or setOnClickListener
        // throws.
        v.setOnClickListener(dismissListener);

        v = view.findViewById(R.id.help_scrollview_child);
        // Taps on the scroll view's content close the help as well.
        v.setOnClickListener(dismissListener);

        return view;
    }
}
