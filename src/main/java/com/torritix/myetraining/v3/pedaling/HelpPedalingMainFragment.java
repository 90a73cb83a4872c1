/*
 * Shows the main pedaling help overlay and closes it on a tap. newInstance stores the Trainer as a
 * parcelable argument. onCreateView inflates the layout and hides the level settings label and
 * fork when that trainer cannot change level. It also makes the whole help layout send
 * HELP_DISMISSED to the host. The host is kept in onAttach only when it implements
 * PedalingController; otherwise taps do nothing.
 */
package com.torritix.myetraining.v3.pedaling;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.utils.KeyCreator;

public class HelpPedalingMainFragment extends Fragment {
    private static KeyCreator KEY_CREATOR =
            KeyCreator.forClass(HelpPedalingMainFragment.class);

    private static class Arguments {
        /**
         * Key under which newInstance stores the trainer and canChangeLevel reads it.
         */
        public static final String TRAINER = KEY_CREATOR.argument("TRAINER");
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param trainer A trainer object for this trainer type
     * @return A new instance of HelpPedalingMainFragment.
     */

    public static HelpPedalingMainFragment newInstance(Trainer trainer) {
        final Bundle arguments = new Bundle();
        // Read back by canChangeLevel; a null trainer is treated as one that cannot change level.
        arguments.putParcelable(Arguments.TRAINER, trainer);

        final HelpPedalingMainFragment fragment = new HelpPedalingMainFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    private PedalingController controller;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PedalingController) {
            // Stays null for any other host, and the click listener then skips the event.
            controller = (PedalingController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.v3_fragment_help_pedaling_main, container, false);

        // Hide the level settings help when the trainer can't change level
        if (!canChangeLevel()) {
            View t = view.findViewById(R.id.help_settings_label);
            if (t != null) {
                // INVISIBLE rather than GONE keeps the space these views take, so the rest of the
                // help layout does not shift.
                t.setVisibility(View.INVISIBLE);
            }
            t = view.findViewById(R.id.help_level_fork);
            if (t != null) {
                t.setVisibility(View.INVISIBLE);
            }
        }

        // Reads controller when the tap happens, not when the listener is built.
        View.OnClickListener jumpToContinue = new View.OnClickListener() {
            public void onClick(View view) {
                if (controller != null) {
                    final Bundle event =
                            PedalingController.Events.make(PedalingController.Events.HELP_DISMISSED);
                    controller.handleEvent(event);
                }
            }
        };

        View v = view.findViewById(R.id.help_main_layout);
        // Unlike the views above, help_main_layout is not null-checked, so the inflated layout
        // must contain it or this throws.
        v.setOnClickListener(jumpToContinue);

        return view;
    }

    private boolean canChangeLevel() {
        // Needs the arguments bundle from newInstance; without it getArguments() is null and this
        // throws.
        final Trainer trainer = getArguments().getParcelable(Arguments.TRAINER);

        // Example: with no trainer stored, this returns false and both level help views are
        // hidden.
        return (trainer != null && trainer.canChangeLevel());
    }
}
