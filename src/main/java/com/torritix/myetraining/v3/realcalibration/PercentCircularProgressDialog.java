/*
 * Shows a dialog that the user cannot dismiss by back press or outside tap. It holds a circular
 * progress view and a Cancel button, and it animates the view as callers report current and total
 * counts. The static show, hide and updateProgress helpers find the dialog by a fixed tag in the
 * FragmentManager they are given. The instance's updateProgress turns the counts into the fraction
 * current/total and animates toward it from the value currently shown. The target fraction is kept
 * in the progress field, saved through StateFragment in onSaveInstanceState, and preferred over
 * the creation arguments when onCreateDialog runs again. Cancel notifies a host that implements
 * Callbacks, after which AlertDialog closes itself.
 */
package com.torritix.myetraining.v3.realcalibration;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.gui.FontCache;
import com.torritix.myetraining.v3.gui.PercentCircularProgressView;

public class PercentCircularProgressDialog extends DialogFragment
{
    //**************************************************************************
    // Keys
    //**************************************************************************
    private static KeyCreator KEY_CREATOR = KeyCreator.forClass(PercentCircularProgressDialog.class);

    private static class Tags
    {
        public static final String OWN = KEY_CREATOR.tag("OWN");
    }

    private static class Arguments
    {
        public static final String TITLE = KEY_CREATOR.argument("TITLE");
        public static final String CURRENT = KEY_CREATOR.argument("CURRENT");
        public static final String TOTAL = KEY_CREATOR.argument("TOTAL");
    }

    private static class Keys
    {
        /**
         * Key for the progress fraction in the bundle that StateFragment keeps across recreation.
         */
        public static final String PROGRESS = KEY_CREATOR.key("PROGRESS");
    }

    //**************************************************************************
    // Callback
    //**************************************************************************
    public interface Callbacks
    {
        /**
         * Called from the Cancel button. Only a hosting context that implements this interface
         * receives it.
         */
        public void percentCircularProgressDidCancel();
    }

    //**************************************************************************
    // Members (Callbacks)
    //**************************************************************************
    private Callbacks callbacks;

    //**************************************************************************
    // Members (UI)
    //**************************************************************************
    private PercentCircularProgressView progressView;

    //**************************************************************************
    // Members (State)
    //**************************************************************************
    private float progress;

    //**************************************************************************
    // Static methods
    //**************************************************************************
    public static boolean show(String title, FragmentManager fragmentManager)
    {
        boolean didShow = false;

        try
        {
            PercentCircularProgressDialog dialog = newInstance(title);
            dialog.show(fragmentManager, Tags.OWN);

            didShow = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return didShow;
    }

    public static PercentCircularProgressDialog newInstance(String title)
    {
        // Starting counts of 0 and 0 give a zero total, which onCreateDialog treats as no
        // progress.
        return newInstance(title, 0, 0);
    }

    public static PercentCircularProgressDialog newInstance(String title, long current, long total)
    {
        Bundle args = new Bundle();
        args.putLong(Arguments.CURRENT, current);
        args.putLong(Arguments.TOTAL, total);
        args.putString(Arguments.TITLE, title);

        PercentCircularProgressDialog dialog = new PercentCircularProgressDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public static PercentCircularProgressDialog getInstance(FragmentManager fragmentManager)
    {
        // Returns null when nothing is under the tag or when the tagged fragment is another class.
        // The instanceof check keeps a different fragment under the same tag from causing a
        // ClassCastException.
        PercentCircularProgressDialog dialog = null;
        Fragment fragment = fragmentManager.findFragmentByTag(Tags.OWN);

        if (fragment != null && fragment instanceof PercentCircularProgressDialog)
            dialog = (PercentCircularProgressDialog) fragment;

        return dialog;
    }

    /**
     * Returns true both when a dialog is dismissed and when none is found. It returns false only
     * if the lookup or dismiss throws.
     */
    public static boolean hide(FragmentManager fragmentManager)
    {
        boolean didHide = false;

        try
        {
            PercentCircularProgressDialog dialog = getInstance(fragmentManager);
            if (dialog != null)
                dialog.dismiss();

            didHide = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return didHide;
    }

    /**
     * Ignored when no dialog is found, so updates sent before show or after hide are lost.
     */
    public static void updateProgress(long current, long total, FragmentManager fragmentManager)
    {
        PercentCircularProgressDialog dialog = getInstance(fragmentManager);
        if (dialog != null)
            dialog.updateProgress(current, total);
    }

    //**************************************************************************
    // Methods
    //**************************************************************************
    public void updateProgress(long current, long total)
    {
        // A zero or negative total keeps the target at 0 instead of dividing by it. For example,
        // current 30 and total 120 give 0.25. No clamping is done, so current 150 and total 120
        // give 1.25, which is passed to the view as it is.
        float newProgress = 0f;

        if (total > 0)
            newProgress = ((float) current) / total;

        // progressView is assigned in onCreateDialog, so this method relies on the dialog having
        // been created before it is called.
        float oldProgress = progressView.getProgress();
        progress = newProgress;
        try
        {
            // ObjectAnimator calls progressView's progress setter by name. The start value is the
            // one currently shown, so an update arriving mid-animation continues from where the
            // last one got to. The progress field holds the target value.
            ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(progressView, "progress", oldProgress, newProgress);
            progressAnimator.setDuration(50);
            progressAnimator.start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //**************************************************************************
    // Overridden methods (DialogFragment)
    //**************************************************************************
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // callbacks stays null when the host does not implement Callbacks. Cancel then only closes
        // the dialog.
        if (context instanceof Callbacks)
            callbacks = (Callbacks) context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Get arguments.
        final Bundle stateArgs = StateFragment.getState(this);

        // Get context.
        Context context = getContext();

        // Inflated with a null parent because the view becomes the AlertDialog's content through
        // setView.
        View view = View.inflate(context, R.layout.v3_fragment_percent_circular_progress_dialog, null);
        progressView = view.findViewById(R.id.progress);

        // The creation arguments are read only when StateFragment holds no saved state. After
        // recreation the saved fraction is used, so progress reported before a configuration
        // change is not reset to the starting counts.
        if (stateArgs == null)
        {
            Bundle args = getArguments();

            long current = args.getLong(Arguments.CURRENT);
            long total = args.getLong(Arguments.TOTAL);

            // A zero total leaves progress at its field default of 0, as it is for a dialog built
            // with newInstance(title).
            if (total != 0)
                progress = ((float) current) / total;
        }
        else
        {
            progress = stateArgs.getFloat(Keys.PROGRESS);
        }

        // Set directly rather than animated, so the initial or restored value appears at once.
        progressView.setProgress(progress);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.message_please_wait);
        builder.setView(view);

        // Uses the neutral button slot. onStart later gives this button the red background.
        builder.setNeutralButton(R.string.button_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Notify delegate.
                if (callbacks != null)
                    callbacks.percentCircularProgressDidCancel();
            }
        });

        builder.setCancelable(false);
        return builder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Buttons can be fetched only once the dialog has been shown, which DialogFragment does in
        // super.onStart. That is why the styling is done here and not in onCreateDialog.
        AlertDialog dialog = (AlertDialog) getDialog();

        // Set buttons.
        Context context = getContext();
        Typeface typeface = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", context);

        if (dialog != null)
        {
            // Each button slot is styled only if getButton returns a button for it. Only the
            // neutral Cancel button is set up by this class.
            Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (button != null)
            {
                button.setTypeface(typeface);
                button.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.white, null));
                button.setBackgroundResource(R.drawable.v2_grey_button_bg);
            }
            button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (button != null)
            {
                button.setTypeface(typeface);
                button.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.white, null));
                button.setBackgroundResource(R.drawable.v2_red_button_bg);
            }
            button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (button != null)
            {
                button.setTypeface(typeface);
                button.setTextColor(ResourcesCompat.getColor(context.getResources(), android.R.color.white, null));
                button.setBackgroundResource(R.drawable.v2_red_button_bg);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // DialogFragment applies its own cancelable flag to the dialog during setup, which
            // overrides the builder's setCancelable(false). Setting both flags again here keeps
            // back presses and outside taps from closing the dialog.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save arguments.
        Bundle stateArgs = new Bundle();
        // Saves the progress field, which holds the latest progress value.
        stateArgs.putFloat(Keys.PROGRESS, progress);
        // Read back through StateFragment.getState in onCreateDialog when the dialog is recreated.
        StateFragment.saveState(stateArgs, this);
    }
}
