/*
 * Full-screen help overlay for the badge list: tapping anywhere on its main layout sends
 * HELP_DISMISSED to the hosting ProfileController. If the activity does not implement that
 * interface, the tap is ignored.
 */
package com.torritix.myetraining.v2.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class BadgeListHelpFragment extends Fragment {

    private ProfileController container;

    public static BadgeListHelpFragment newInstance() {
        return new BadgeListHelpFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof ProfileController) {
            container = (ProfileController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.v2_fragment_help_badge_list, container, false);

        // The whole help layout acts as the dismiss target.
        v.findViewById(R.id.help_main_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The qualifier is needed because onCreateView's ViewGroup parameter, also called
                // container, would otherwise hide the field.
                if (BadgeListHelpFragment.this.container != null) {
                    Bundle e = ProfileController.Events.make(ProfileController.Events.HELP_DISMISSED);
                    BadgeListHelpFragment.this.container.handleEvent(e);
                }
            }
        });

        return v;
    }

}
