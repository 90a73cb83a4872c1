/*
 * Shows one numbered tip as a fragment over the activity's content frame and reports back when the
 * user closes it. TipManager creates it with newInstance(index) and then calls show(), which adds
 * it to the back stack. The view's text is looked up from the index. A "do not show again" flag
 * toggles on taps and survives recreation through StateFragment. Closing pops the back stack and
 * sends a local TIP_HIDDEN broadcast with the index and flag, which TipManager's receiver turns
 * into a stored display count.
 */
package com.torritix.myetraining.v3.tips;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;

public class TipFragment extends Fragment implements View.OnClickListener {

    public interface Delegate {
        /**
         * Invoked when the tip fragment is hidden
         *
         * @param doNotShowAnyMore {@code true} when "do not show again" checkbox was checked when hiding
         */
        @SuppressWarnings("unused")
        void tipFragmentDidHide(boolean doNotShowAnyMore);
    }

    private final static KeyCreator KEY_CREATOR = KeyCreator.forClass(TipFragment.class);

    private static class Arguments {
        public final static String INDEX = KEY_CREATOR.argument("INDEX");
    }

    private static class Tags {
        public final static String OWN = KEY_CREATOR.tag("OWN");
    }

    private static class Keys {
        public final static String DO_NOT_SHOW_AGAIN_CHECKED = KEY_CREATOR.key("DO_NOT_SHOW_AGAIN_CHECKED");
    }

    private View closeButton;
    private TextView textView;
    private View checkBoxContainer;
    private CheckBox checkBox;

    /**
     * Source of truth for the "do not show again" choice; the CheckBox only mirrors it through
     * updateCheckbox(). It is saved in onSaveInstanceState and read back in onCreateView.
     */
    private boolean doNotShowAgainChecked;

    /**
     * @param index must refer some tip text index accessible in string resources
     * @return an {@link TipFragment} with arguments set
     */
    public static TipFragment newInstance(int index) {
        // The index goes into the arguments rather than a field, so a fragment recreated by the
        // framework still knows which tip it shows.
        Bundle args = new Bundle();
        args.putInt(Arguments.INDEX, index);

        TipFragment fragment = new TipFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @param activity activity to show the tip with
     */
    @SuppressWarnings("SameParameterValue")
    public void show(FragmentActivity activity) {

        FragmentManager fm = activity != null ? activity.getSupportFragmentManager() : null;

        if (fm != null) {
            try {
                // The transaction is pushed onto the back stack under "tip" so that hide() can
                // remove it with popBackStack(). If commit throws, for example after the activity
                // saved its state, the tip is not shown and no TIP_HIDDEN broadcast follows, so
                // the display count is not incremented.
                fm.beginTransaction().add(R.id.content_frame, this, Tags.OWN).addToBackStack("tip").commit();
            } catch (Exception e) {
                // ignore exceptions during add transaction
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Restored state comes from StateFragment, not from savedInstanceState, matching where
        // onSaveInstanceState writes it.
        Bundle state = StateFragment.getState(this);

        View view = inflater.inflate(R.layout.v3_fragment_tip, container, false);

        if (state != null) {
            this.doNotShowAgainChecked = state.getBoolean(Keys.DO_NOT_SHOW_AGAIN_CHECKED);
        }

        this.checkBoxContainer = view.findViewById(R.id.checkbox_container);
        this.checkBox = view.findViewById(R.id.do_not_show_again_checkbox);
        this.closeButton = view.findViewById(R.id.close_button);
        this.textView = view.findViewById(R.id.text_view);

        // With no arguments the layout's own text stays. An index outside 0 to 15 makes getTipText
        // return null, which is passed to setText.
        Bundle args = getArguments();
        if (args != null) {
            String text = getTipText(args.getInt(Arguments.INDEX));
            this.textView.setText(text);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are attached on the container rather than the CheckBox, so a tap anywhere in
        // the row toggles the flag.
        this.checkBoxContainer.setOnClickListener(this);
        this.closeButton.setOnClickListener(this);

        // Syncs the restored or default flag into the freshly inflated CheckBox.
        updateCheckbox();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        Bundle bundle = new Bundle();
        bundle.putBoolean(Keys.DO_NOT_SHOW_AGAIN_CHECKED, this.doNotShowAgainChecked);

        StateFragment.saveState(bundle, this);
    }

    // OnClickListener

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.checkbox_container:
                // Only the flag is flipped; the CheckBox is then set from it, so the two cannot
                // drift apart.
                this.doNotShowAgainChecked = !this.doNotShowAgainChecked;
                updateCheckbox();
                break;

            case R.id.close_button:
                hide();
                break;
        }
    }

    /**
     * Updates checkbox state of this fragment
     */
    private void updateCheckbox() {
        if (this.doNotShowAgainChecked) {
            this.checkBox.setChecked(true);
        } else {
            this.checkBox.setChecked(false);
        }
    }

    /**
     * Closes this fragment and removes it from the activity
     */
    private void hide() {
        // popBackStack removes the top back-stack entry, which is this tip's entry only when
        // nothing was pushed after it.
        FragmentActivity activity = getActivity();
        FragmentManager fm = (activity != null) ? activity.getSupportFragmentManager() : null;
        try {
            if (fm != null) {
                fm.popBackStack();
            }

            // notify
            notifyTipClosed();

        } catch (Exception e) {
            // ignore exceptions while popping the back stack or notifying
            e.printStackTrace();
        }
    }

    /**
     * Notifies an observer for a closed tip
     */
    private void notifyTipClosed() {
        Bundle args = getArguments();
        // If there are no arguments the index is -1, and TipManager's receiver ignores negative
        // indices, so nothing is stored.
        int index = args != null ? args.getInt(Arguments.INDEX) : -1;

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        Intent intent = new Intent(Constants.Actions.TIP_HIDDEN);
        // On receipt, TipManager stores MAX_DISPLAY_COUNT when this flag is true, which blocks
        // further showings. Otherwise it adds one to the stored count.
        intent.putExtra(Constants.Extras.TIP_DO_NOT_SHOW_ANY_MORE, this.doNotShowAgainChecked);
        intent.putExtra(Constants.Extras.TIP_INDEX, index);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @param index the index
     * @return a string resource associated with the give `index`
     */
    private String getTipText(int index) {
        // With no context, such as when the fragment is not attached, the method returns null.
        Context context = getContext();
        Resources resources = (context != null) ? context.getResources() : null;

        if (resources != null) {
            try {
                // Index n maps to message_tips_(n+1), matching TipManager.Tips 0 to 15. For
                // example, MAPS = 5 gives message_tips_6.
                switch (index) {
                    case 0:
                        return resources.getString(R.string.message_tips_1);
                    case 1:
                        return resources.getString(R.string.message_tips_2);
                    case 2:
                        return resources.getString(R.string.message_tips_3);
                    case 3:
                        return resources.getString(R.string.message_tips_4);
                    case 4:
                        return resources.getString(R.string.message_tips_5);
                    case 5:
                        return resources.getString(R.string.message_tips_6);
                    case 6:
                        return resources.getString(R.string.message_tips_7);
                    case 7:
                        return resources.getString(R.string.message_tips_8);
                    case 8:
                        return resources.getString(R.string.message_tips_9);
                    case 9:
                        return resources.getString(R.string.message_tips_10);
                    case 10:
                        return resources.getString(R.string.message_tips_11);
                    case 11:
                        return resources.getString(R.string.message_tips_12);
                    case 12:
                        return resources.getString(R.string.message_tips_13);
                    case 13:
                        return resources.getString(R.string.message_tips_14);
                    case 14:
                        return resources.getString(R.string.message_tips_15);
                    case 15:
                        return resources.getString(R.string.message_tips_16);
                    default:
                        return null;
                }
            } catch (Resources.NotFoundException e) {
                // A missing resource is logged and the method falls through to return null.
                e.printStackTrace();
            }
        }

        return null;
    }
}
