/*
 * Shows a waiting overlay with two buttons and forwards the user's choices to the hosting activity
 * as PremiumController events. The close button sends event code 0 right away. The inventory
 * button first opens a yes/no ConfirmDialogFragment in the child fragment manager, and only its
 * Yes answer comes back, through getParentFragment, to onInventoryConfirmed, which sends event
 * code 11. The controller is taken from the context in onAttach, so when the host doesn't
 * implement PremiumController both buttons do nothing. Views are looked up in onCreateView and
 * wired in onStart, which the fragment lifecycle runs afterwards.
 */
package com.torritix.myetraining.v3.premium;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.gui.FontCache;
import com.torritix.myetraining.v2.premium.PremiumController;

public class SubscriptionWaitOverlayFragment extends Fragment implements View.OnClickListener {

    private final static KeyCreator KEY_CREATOR = KeyCreator.forClass ( SubscriptionWaitOverlayFragment.class );

    private View closeButton;
    /**
     * Stays null when the attached context isn't a PremiumController; every send checks for that
     * and drops the event.
     */
    private PremiumController controller;
    private View inventoryButton;

    public static SubscriptionWaitOverlayFragment newInstance() {
        Bundle args = new Bundle ();
        SubscriptionWaitOverlayFragment fragment = new SubscriptionWaitOverlayFragment ();
        fragment.setArguments ( args );
        return fragment;
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach ( context );
        if( context instanceof PremiumController ) {
            this.controller = (PremiumController) context;
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View rootView = inflater.inflate ( R.layout.fragment_subscription_wait_overlay, container, false );
        closeButton = rootView.findViewById( R.id.close_button );
        inventoryButton = rootView.findViewById( R.id.inventory_button );
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart ();
        // Listeners are attached here, not in onCreateView; both views already exist because
        // onCreateView runs before onStart.
        closeButton.setOnClickListener ( this );
        inventoryButton.setOnClickListener ( this );
    }

    @Override
    public void onClick(final View v) {
        // Dispatches by view id; a click from any other view is ignored.
        int id = v.getId ();
        if( id == R.id.close_button ) {
            closePressed();
        } else if( id == R.id.inventory_button ) {
            onInventoryPressed ();
        }
    }

    private void closePressed() {
        if( controller != null ) {
            // Builds event code 0 with PremiumController.Events.make and hands it to the activity;
            // with no controller the press is dropped.
            Bundle msg = PremiumController.Events.make ( 0 );
            controller.handleEvent( msg );
        }
    }

    private void onInventoryPressed() {
        // Using the child manager makes this fragment the dialog's parent fragment, which is how
        // ConfirmDialogFragment.getParent finds its way back to onInventoryConfirmed.
        FragmentManager manager = getChildFragmentManager();
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance();
        dialog.show( manager, ConfirmDialogFragment.TAG );
    }

    /**
     * Reached only from the dialog's Yes button; sends event code 11 when a controller is present.
     */
    private void onInventoryConfirmed() {
        if( controller != null ) {
            Bundle msg = PremiumController.Events.make( 11 );
            controller.handleEvent( msg );
        }
    }

    /**
     * Static nested so the framework can recreate it without an outer instance; it reaches the
     * overlay through getParentFragment instead of holding a reference.
     */
    public static class ConfirmDialogFragment extends DialogFragment {

        /**
         * Tag for showing the dialog, built from the enclosing class's KEY_CREATOR.
         */
        static final String TAG = KEY_CREATOR.tag ( "DIALOG_CONFIRM" );

        public static ConfirmDialogFragment newInstance() {
            Bundle args = new Bundle ();
            ConfirmDialogFragment fragment = new ConfirmDialogFragment ();
            fragment.setArguments ( args );
            return fragment;
        }

        /**
         * Returns null when the parent fragment isn't a SubscriptionWaitOverlayFragment, in which
         * case the Yes handler does nothing.
         */
        private SubscriptionWaitOverlayFragment getParent() {
            SubscriptionWaitOverlayFragment ret = null;
            Fragment parent = getParentFragment();
            if( parent instanceof SubscriptionWaitOverlayFragment ) {
                ret = (SubscriptionWaitOverlayFragment) parent;
            }
            return ret;
        }

        @Override
        public Dialog onCreateDialog( Bundle savedInstanceState ) {
            AlertDialog.Builder builder = new AlertDialog.Builder ( getContext() );
            builder.setTitle ( R.string.warning );
            builder.setMessage ( R.string.message_are_you_sure );
            builder.setPositiveButton ( R.string.button_yes,
                    new DialogInterface.OnClickListener () {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            SubscriptionWaitOverlayFragment parent = getParent();
                            if( parent != null ) {
                                parent.onInventoryConfirmed();
                            }
                        }
                    }
            );
            // A null listener means No only dismisses the dialog and never notifies the overlay.
            builder.setNegativeButton ( R.string.button_no, null );
            return builder.create ();
        }

        @Override
        public void onStart() {
            super.onStart ();
            // Must follow super.onStart(), which shows the dialog; AlertDialog.getButton returns
            // null before the dialog is created, so styling earlier would skip every button.
            customizeButtons();
        }

        private void customizeButtons() {
            Context context = getContext ();
            AlertDialog dialog = (AlertDialog) getDialog ();
            // getDialog() is null when the fragment runs without a dialog and getContext() is null
            // once detached; either case skips all styling.
            if( dialog != null && context != null ) {
                FontCache fontCache = FontCache.getInstance ();
                Typeface tf = fontCache.getTypefaceByName ( "OpenSans-Regular.ttf", context );
                // All three button roles get the same font and white text; negative gets the grey
                // background, positive and neutral the red one. Each is null-checked, so a button
                // the dialog lacks is skipped.
                Button button = dialog.getButton ( DialogInterface.BUTTON_NEGATIVE );
		        if( button != null ) {
                    button.setTypeface ( tf );
                    button.setTextColor ( ResourcesCompat.getColor ( context.getResources(), android.R.color.white, null ) );
                    button.setBackgroundResource ( R.drawable.v2_grey_button_bg );
                }
		        button = dialog.getButton ( DialogInterface.BUTTON_POSITIVE );
		        if( button != null ) {
                    button.setTypeface ( tf );
                    button.setTextColor ( ResourcesCompat.getColor ( context.getResources(), android.R.color.white, null ) );
                    button.setBackgroundResource ( R.drawable.v2_red_button_bg );
                }
                button = dialog.getButton ( DialogInterface.BUTTON_NEUTRAL );
                if( button != null ) {
                    button.setTypeface ( tf );
                    button.setTextColor ( ResourcesCompat.getColor ( context.getResources(), android.R.color.white, null ) );
                    button.setBackgroundResource ( R.drawable.v2_red_button_bg );
                }
            }
        }
    }
}
