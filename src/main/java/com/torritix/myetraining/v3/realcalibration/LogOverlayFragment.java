/*
 * Shows a scrolling debug-log overlay as a fragment placed in a container the caller names. The
 * static show, hide, log and clear helpers each find the current instance through one fixed tag,
 * so callers never keep a reference to the fragment. show adds the fragment with a slide animation
 * and notifies a Delegate activity once the commit call returns; hide removes it the same way. log
 * appends a line to a DebugLogBuilder, puts the whole buffer into the TextView and scrolls to the
 * bottom. log and clear do nothing when no instance is found under the tag.
 */
package com.torritix.myetraining.v3.realcalibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.DebugLogBuilder;
import com.torritix.myetraining.utils.KeyCreator;

public class LogOverlayFragment extends Fragment
{
    //**************************************************************************
    // Constants
    //**************************************************************************
    private static final int LOG_SIZE = 500;

    //**************************************************************************
    // Constants - Keys
    //**************************************************************************
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(LogOverlayFragment.class);

    private static class Tags
    {
        /**
         * Tag used both to add the fragment and to look it up, so every static helper reaches the
         * same instance through the FragmentManager.
         */
        public static final String OWN = KEY_CREATOR.tag("OWN");
    }

    //**************************************************************************
    // Callbacks
    //**************************************************************************
    public interface Delegate
    {
        public void onLogFragmentOpened();
        public void onLogFragmentClosed();
    }

    //**************************************************************************
    // Members
    //**************************************************************************
    private TextView    logDebug;
    private ScrollView  scrollView;

    /**
     * The log text lives with the fragment instance. A new fragment created by show therefore
     * starts with an empty log, and lines sent while no overlay exists are not kept anywhere.
     */
    private final DebugLogBuilder logBuilder = new DebugLogBuilder(LOG_SIZE);

    //**************************************************************************
    // Static methods
    //**************************************************************************
    public static LogOverlayFragment getInstance(FragmentActivity activity)
    {
        if (activity == null)
            return null;

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        return (LogOverlayFragment) fragmentManager.findFragmentByTag(Tags.OWN);
    }

    /**
     * If an overlay is already registered, show adds nothing and empties its log instead. Calling
     * it twice therefore restarts the log rather than stacking overlays.
     */
    public static void show(int containerId, FragmentActivity activity)
    {
        LogOverlayFragment fragment = getInstance(activity);
        if (fragment == null)
        {
            fragment = newInstance();

            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            transaction.add(containerId, fragment, Tags.OWN);

            try
            {
                // commit only schedules the transaction, so onLogFragmentOpened runs before the
                // fragment's view exists. If commit throws (for example after the activity's state
                // has been saved), the stack trace is printed and the delegate is not told.
                transaction.commit();
                if (activity instanceof Delegate)
                    ((Delegate) activity).onLogFragmentOpened();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        else
        {
            fragment.clear();
        }
    }

    public static void hide(FragmentActivity activity)
    {
        LogOverlayFragment fragment = getInstance(activity);
        if (fragment != null)
        {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            // Uses the same animation pair as show, so the slide_out_bottom exit animation plays
            // when the fragment is removed.
            transaction.remove(fragment);

            try
            {
                transaction.commit();
                if (activity instanceof Delegate)
                    ((Delegate) activity).onLogFragmentClosed();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Drops the line when no overlay is registered, so lines logged while the overlay is hidden
     * are lost.
     */
    public static void log(String item, FragmentActivity activity)
    {
        LogOverlayFragment fragment = getInstance(activity);
        if (fragment != null)
            fragment.displayLog(item);
    }

    public static void clear(FragmentActivity activity)
    {
        LogOverlayFragment fragment = getInstance(activity);
        if (fragment != null)
            fragment.clear();
    }

    //**************************************************************************
    // Overridden methods (Fragment)
    //**************************************************************************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.v3_fragment_log_overlay, container, false);

        logDebug = view.findViewById(R.id.log_debug);

        // Tapping debug_extra_space closes the overlay through the static hide, which also sends
        // onLogFragmentClosed to a Delegate activity.
        view.findViewById(R.id.debug_extra_space).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LogOverlayFragment.hide(getActivity());
            }
        });

        scrollView = view.findViewById(R.id.debug_scroll_view);

        return view;
    }

    //**************************************************************************
    // Fragment methods
    //**************************************************************************
    private static LogOverlayFragment newInstance()
    {
        Bundle args = new Bundle();
        LogOverlayFragment fragment = new LogOverlayFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Replaces the TextView's entire text with the builder's content on every line rather than
     * appending to the view. Any exception is printed, and the item stays in the builder even if
     * the view update fails.
     */
    private void displayLog(String item)
    {
        try
        {
            logBuilder.append(item);
            logDebug.setText(logBuilder.toString());

            // The scroll is posted so that it runs after the TextView has been laid out with the
            // new text. Scrolling at once would use the old content height.
            scrollView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Empties the builder and then shows its now-empty text. Unlike displayLog, nothing here
     * catches an exception.
     */
    private void clear()
    {
        logBuilder.clear();
        logDebug.setText(logBuilder.toString());
    }
}
