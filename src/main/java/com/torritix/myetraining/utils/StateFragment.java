/*
 * Keeps Bundles in memory across activity recreation through a headless fragment retained across
 * configuration changes. There is one per activity, under the tag made of the activity class name
 * plus .tag.STATE. It holds one activity-level Bundle in state and one Bundle per fragment class
 * in fragmentStates. Activities call getState() first, which adds the holder when it is missing,
 * then saveState(). Fragments reach the holder through the EventController found in their context
 * or parent chain. Errors are swallowed and read as no state.
 */
package com.torritix.myetraining.utils;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.torritix.myetraining.v2.EventController;

public class StateFragment extends Fragment {
    private static KeyCreator KEY_CREATOR = KeyCreator.forClass(StateFragment.class);
    private static String TAG = KEY_CREATOR.tag("TAG");
    private Bundle state;
    private Bundle fragmentStates = new Bundle();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance lets both bundles outlive a configuration change; nothing writes
        // them to savedInstanceState, so they live only in memory.
        setRetainInstance(true);
        String activity = getActivity().getClass().getName();
        Logging.debug(activity + "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logging.verbose("StateFragment onDestroy");
    }

    public static StateFragment newInstance() {
        Bundle args = new Bundle();
        StateFragment fragment = new StateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static StateFragment get(FragmentActivity activity) {
        StateFragment stateFragment = null;

        try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment f = fragmentManager.findFragmentByTag(activity.getClass().getName() + ".tag.STATE");
            stateFragment = f instanceof StateFragment ? (StateFragment) f : null;
        }
        catch (Throwable t) {
        }
        return stateFragment;
    }

    /**
     * Writes only into a holder already found by tag and never adds one. A save made before
     * getState() has added the holder, and before its commit has run, is dropped.
     */
    public static void saveState(Bundle state, FragmentActivity activity) {
        try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment f = fragmentManager.findFragmentByTag(activity.getClass().getName() + ".tag.STATE");
            StateFragment stateFragment = f instanceof StateFragment ? (StateFragment) f : null;
            if (stateFragment != null) {
                stateFragment.state = state;
            }
        }
       catch (Throwable t) {
       }
    }

    public static Bundle getState(FragmentActivity activity) {
        Bundle state = null;
        StateFragment stateFragment = null;

        try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Fragment f = fragmentManager.findFragmentByTag(activity.getClass().getName() + ".tag.STATE");
            stateFragment = f instanceof StateFragment ? (StateFragment) f : null;
            // commit() runs later, so this first call returns the new holder's state, which is
            // still null.
            if (stateFragment == null) {
                stateFragment = StateFragment.newInstance();
                fragmentManager.beginTransaction().add(stateFragment, activity.getClass().getName() + ".tag.STATE").commit();
            }
        }
        catch (Throwable t) {
        }

        return stateFragment != null ? stateFragment.state : null;
    }



    /**
     * Entries are keyed by class name, so two fragments of one class share a slot and the later
     * save wins. Without a reachable EventController or holder the bundle is not kept.
     */
    public static void saveState(Bundle state, Fragment fragment) {
        EventController root = getRoot(fragment);
        String fragmentKey = fragment.getClass().getName();
        StateFragment stateFragment = root != null ? root.getState() : null;
        if (stateFragment != null) {
            stateFragment.fragmentStates.putBundle(fragmentKey, state);
        }
    }

    public static Bundle getState(Fragment fragment) {
        EventController root = getRoot(fragment);
        String fragmentKey = fragment.getClass().getName();
        StateFragment stateFragment = root != null ? root.getState() : null;
        if ((stateFragment != null) && stateFragment.fragmentStates.containsKey(fragmentKey)) {
            return stateFragment.fragmentStates.getBundle(fragmentKey);
        } else {
            return null;
        }
    }

    /**
     * Walks up the parent fragments until one's context is an EventController; reaching the top
     * without one gives null.
     */
    private static EventController getRoot(Fragment fragment) {
        EventController root;

        Context context = fragment.getContext();
        if (context instanceof EventController) {
            root = (EventController) context;
        } else {
            Fragment parentFragment = fragment.getParentFragment();
            root = parentFragment != null ? getRoot(parentFragment) : null;
        }
        return root;
    }
}
