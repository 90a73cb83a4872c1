/*
 * Shows a screen with one button that, when tapped, sends an enable request event to the hosting
 * activity. The activity is taken as the ProfileController in onAttach. The button view is found
 * in onCreateView, and its click listener is attached in onStart. Tapping the button builds the
 * event bundle and passes it to the controller's handleEvent.
 */
package com.torritix.myetraining.v3.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.v2.profile.ProfileController;

/**
 * Shown in the group section while the group service is off; its button asks the controller to
 * enable it.
 */
public class ProfileGroupDisabledFragment extends Fragment implements View.OnClickListener {

    private View enableButton;
    private ProfileController controller;

    public static ProfileGroupDisabledFragment newInstance() {
        Bundle args = new Bundle ();
        ProfileGroupDisabledFragment fragment = new ProfileGroupDisabledFragment ();
        fragment.setArguments ( args );
        return fragment;
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach ( context );
        // controller stays null if the host activity does not implement ProfileController, and
        // then clicks are silently dropped.
        if( context instanceof ProfileController ) {
            controller = (ProfileController) context;
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View rootView = inflater.inflate ( R.layout.v3_fragment_profile_group_disabled, container, false );
        enableButton = rootView.findViewById( R.id.button );
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart ();
        // Attached in onStart rather than onCreateView, which relies on onCreateView having
        // already set enableButton; it is re-set on every start.
        enableButton.setOnClickListener( this );
    }

    @Override
    public void onClick( View v ) {
        // Both checks must pass: the click must come from R.id.button and a controller must be
        // attached.
        if( v.getId() == R.id.button && controller != null ) {
            // Events.make wraps the event id in a Bundle, which is the form handleEvent expects.
            Bundle msg = ProfileController.Events.make( ProfileController.Events.ENABLE_ELITE_GRUPPO_REQUESTED );
            controller.handleEvent( msg );
        }
    }
}
