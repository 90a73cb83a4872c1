/*
 * Places a fragment with a fixed layout into a container the caller names, adding and removing it
 * with fade animations. show and hide find the instance by tag in the FragmentManager they are
 * given. show does nothing when a fragment is already registered under that tag, and hide does
 * nothing when none is. The fragment has no state or click handling of its own.
 */
package com.torritix.myetraining.v3.realcalibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torritix.myetraining.R;

public class NextStepFragment extends Fragment
{
    //**************************************************************************
    // Constants
    //**************************************************************************
    private static final String OWN_TAG = NextStepFragment.class.getSimpleName();

    //**************************************************************************
    // Static methods
    //**************************************************************************
    public static NextStepFragment getInstance(FragmentManager fragmentManager)
    {
        return (NextStepFragment) fragmentManager.findFragmentByTag(OWN_TAG);
    }

    public static NextStepFragment newInstance()
    {
        Bundle args = new Bundle();

        NextStepFragment fragment = new NextStepFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A failed commit is printed and leaves nothing added.
     */
    public static void show(int containerId, FragmentManager fragmentManager)
    {
        NextStepFragment fragment = getInstance(fragmentManager);
        if (fragment == null)
        {
            fragment = newInstance();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            transaction.add(containerId, fragment, OWN_TAG);

            try
            {
                transaction.commit();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Removes only the instance found under OWN_TAG, with fade_out as the exit animation.
     */
    public static void hide(FragmentManager fragmentManager)
    {
        NextStepFragment fragment = getInstance(fragmentManager);
        if (fragment != null)
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            transaction.remove(fragment);

            try
            {
                transaction.commit();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    //**************************************************************************
    // Overridden methods (Fragment)
    //**************************************************************************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.v3_fragment_next_step, container, false);

        return view;
    }
}
