/*
 * Shows a confirmation dialog with OK and Cancel buttons and reports only the OK press to the
 * hosting context, and only when that context implements the nested callback interface. The
 * callback reference is taken in onAttach and cleared in onDetach, so a click arriving while
 * detached is dropped. One click listener serves both buttons and decides by which button fired.
 */
package com.torritix.myetraining.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.torritix.myetraining.R;

public class ConfirmPurchaseDialogFragment extends DialogFragment {

    private OnPurchaseConfirmedListener purchaseConfirmedListener;


    public static DialogFragment newInstance() {
        return new ConfirmPurchaseDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves the field null, so confirming then
        // only dismisses the dialog.
        if (context instanceof OnPurchaseConfirmedListener) {
            purchaseConfirmedListener = (OnPurchaseConfirmedListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.message_confirm_purchase);
        // The same listener is passed to both buttons; the button id it receives tells them apart.
        builder.setPositiveButton(R.string.button_ok, acceptListener);
        builder.setNegativeButton(R.string.button_cancel, acceptListener);
        return builder.create();
    }

    @Override
    public void onDetach() {
        // Clearing the reference before super.onDetach stops the fragment from holding on to a
        // host that has gone away.
        purchaseConfirmedListener = null;
        super.onDetach();
    }

    private final DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // BUTTON_NEGATIVE falls through with no action, so Cancel just closes the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (purchaseConfirmedListener != null)
                    purchaseConfirmedListener.onPurchaseConfirmed();
            }
        }
    };


    public interface OnPurchaseConfirmedListener {

        void onPurchaseConfirmed();
    }
}
