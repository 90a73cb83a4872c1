/*
 * Holds the group section of the profile and switches between an enabled and a disabled child
 * fragment based on downloaded parameters. Each onResume calls refresh, which shows the parent's
 * progress indicator. On a background thread it then reads the stored user id, loads that user
 * through UserHelper and downloads Parameters through WsFacade. The result is posted to the main
 * thread, where onParametersDownloaded picks ProfileGroupEnabledFragment when an elite-studio
 * enable date is present and ProfileGroupDisabledFragment otherwise. It then tells the controller
 * which state applies and hides the progress indicator.
 */
package com.torritix.myetraining.v3.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.profile.ProfileController;
import com.torritix.myetraining.v2.profile.ProfileMainFragment;

public class ProfileGroupFragment extends Fragment {

    private static KeyCreator KEY_CREATOR = KeyCreator.forClass(ProfileGroupFragment.class);

    /**
     * Carries results from the refresh thread back to the main thread, where the fragment
     * transaction and the controller call run.
     */
    private Handler mainHandler = new Handler( Looper.getMainLooper() );
    /**
     * Null unless the host context is a ProfileController; the enabled flag then isn't reported
     * anywhere.
     */
    private ProfileController controller;
    // Refreshes overlap (resume, history, purchases, group changes): only the newest one's result
    // is applied, so an older download can't bring back the state from before a change.
    private int refreshCount;

    public static ProfileGroupFragment newInstance() {
        Bundle args = new Bundle ();
        ProfileGroupFragment fragment = new ProfileGroupFragment ();
        fragment.setArguments ( args );
        return fragment;
    }

    public void refresh() {
        showProgress();
        // Example: refreshes 1 and 2 start back to back; if refresh 1's result runs after refresh
        // 2 has begun, 1 != refreshCount (2), so it is dropped.
        final int refreshNumber = ++refreshCount;
        Thread thread = new Thread() {
            @Override
            public void run() {
                // getContext() is read on the worker thread; a null context makes getUser return
                // null, which leads to the null callback below.
                Context context = getContext();
                User user = getUser( context );
                boolean downloaded = false;
                if( user != null ) {
                    WsFacade facade = WsFacade.getInstance( context );
                    try {
                        final Parameters parameters = facade.downloadParameters( user );
                        downloaded = true;
                        // The refresh number is compared when the posted Runnable runs on the main
                        // thread, not when the download finishes.
                        mainHandler.post( new Runnable() {
                            @Override
                            public void run() {
                                if( refreshNumber == refreshCount ) {
                                    onParametersDownloaded( parameters );
                                }
                            }
                        } );
                    }catch(WsException e) {
                        e.printStackTrace();
                    }
                }
                // Exactly one callback is posted per refresh: the parameters, or null when there
                // is no user or the download failed. The newest refresh's always applies, so
                // hideProgress always runs.
                if( !downloaded ) {
                    mainHandler.post( new Runnable() {
                        @Override
                        public void run() {
                            if( refreshNumber == refreshCount ) {
                                onParametersDownloaded( null );
                            }
                        }
                    } );
                }
            }
        };
        thread.start();
    }

    private void showProgress() {
        // Progress is shown and hidden only when the parent is a ProfileMainFragment; otherwise
        // both calls do nothing.
        Fragment parent = getParentFragment();
        if( parent instanceof ProfileMainFragment ) {
            ((ProfileMainFragment) parent).showProgress();
        }
    }

    private void hideProgress() {
        Fragment parent = getParentFragment();
        if( parent instanceof ProfileMainFragment ) {
            ((ProfileMainFragment) parent).hideProgress();
        }
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach ( context );
        if( context instanceof ProfileController ) {
            controller = (ProfileController) context;
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        return inflater.inflate ( R.layout.v3_fragment_profile_group, container, false );
    }

    @Override
    public void onResume() {
        super.onResume ();
        // Refreshes each time the fragment returns to the foreground, so the content follows the
        // latest parameters.
        refresh();
    }

    private User getUser( Context context ) {
        User user = null;
        if( context != null ) {
            long userId = 0;
            try {
                // The try covers preference reads that throw, such as a stored USER_ID that isn't
                // a long; userId then stays 0.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences ( context );
                if( preferences != null ) {
                    userId = preferences.getLong( Constants.SharedPreferences.USER_ID, 0 );
                }
            }catch( Exception e) {
                e.printStackTrace();
            }
            UserHelper userHelper = UserHelper.getInstance ( context );
            // The fallback id is still passed to UserHelper; a null result makes refresh skip the
            // download and post the null callback.
            user = userHelper.getUser ( userId );
        }
        return user;
    }

    private void changeContent( Fragment fragment ) {
        // A result that arrives after the fragment was removed is dropped here, because
        // getChildFragmentManager needs an attached fragment.
        if( !isAdded() ) {
            return;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Replacing under one fixed tag keeps a single content child in R.id.container; every
            // applied refresh creates a new instance, even when the state hasn't changed.
            fragmentTransaction.replace( R.id.container, fragment, Tags.CONTENT );
            fragmentTransaction.commit();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void onParametersDownloaded( Parameters parameters ) {
        boolean enableDate = false;
        Object date = null;
        if( parameters != null ) {
            // Only whether the date is null matters; its value is never read.
            date = parameters.getEliteStudioEnableDate();
        }
        // Null parameters, from no user or a failed download, also land here, so any failure shows
        // the disabled view.
        if( date == null ) {
            changeContent( ProfileGroupDisabledFragment.newInstance() );
        }else{
            enableDate = true;
            changeContent( ProfileGroupEnabledFragment.newInstance() );
        }
        if( controller != null ) {
            // Reports the same choice that selected the child fragment.
            controller.setEliteGruppoEnabled( enableDate );
        }
        // Runs even when changeContent returned early because the fragment wasn't added.
        hideProgress();
    }

    /**
     * Holds the tag for the content child's transaction.
     */
    private static class Tags {
        public static final String CONTENT = KEY_CREATOR.tag ( "CONTENT" );
    }
}
