/*
 * Help panel for the user billing screen: tapping it sends HELP_DISMISSED to the hosting
 * ProfileController. Nothing is sent if the host is not a ProfileController.
 */
package com.torritix.myetraining.v2.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class UserBillingHelpFragment extends Fragment {

    private ProfileController container;

    public static UserBillingHelpFragment newInstance() {
        return new UserBillingHelpFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host of any other type keeps container null, so taps then send nothing.
        if (context instanceof ProfileController)
            this.container = (ProfileController) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_help_user_billing, container, false);
        // The whole main layout takes the tap, so touching anywhere on the help sends the dismiss
        // event.
        view.findViewById(R.id.help_main_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(UserBillingHelpFragment.this.container!=null){
                    Bundle bundle= ProfileController.Events.make(ProfileController.Events.HELP_DISMISSED);
                    UserBillingHelpFragment.this.container.handleEvent(bundle);
                }
            }
        });
        return view;
    }
}
