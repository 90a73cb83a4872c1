/*
 * Builds three confirmation dialogs as DialogFragments: connecting a portal, disconnecting a
 * portal, and deleting the account. Each fragment is created through a static newInstance that
 * packs its inputs into the arguments Bundle, so the inputs are still there when the fragment is
 * recreated; the enum singleton only forwards to those methods. When the user confirms, the
 * fragment looks for a listener on its parent fragment first, then on its host activity, and calls
 * it only if one is found. Each fragment restyles its dialog buttons in onStart, once the dialog
 * has been shown.
 */
package com.torritix.myetraining.v2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.gui.FontCache;

/**
 * The single constant holds no state, so every call through INSTANCE behaves the same.
 */
public enum ProfileDialogFactory {

  INSTANCE;

  public static ProfileDialogFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Resolves who receives a dialog's result, and the parent fragment wins over the activity when
   * both implement the interface. isInstance returns false for null, so a dialog without a parent
   * fragment falls through to the activity. A host where neither implements the interface yields
   * null, which every caller checks before use.
   */
  @SuppressWarnings("unchecked")
  private static <T> T getDialogCallbacks(DialogFragment dialogFragment, Class<T> callbackInterface) {
    final Fragment parentFragment = dialogFragment.getParentFragment();
    if (callbackInterface.isInstance(parentFragment)) return (T) parentFragment;

    final FragmentActivity activity = dialogFragment.getActivity();
    if (callbackInterface.isInstance(activity)) return (T) activity;

    return null;
  }

  /**
   * Gives all dialogs the same button look: white text and the regular typeface from the font
   * cache, a grey background for negative and red for positive and neutral. It has to run after
   * the dialog is shown, because AlertDialog creates its buttons then, so callers invoke it after
   * super.onStart(), which shows the dialog. A null dialog or context, or a missing button, is
   * skipped rather than failing.
   */
  private static void customizeButtons(AlertDialog dialog, Context context) {
    if (dialog == null || context == null) return;

    final Typeface regTypeface = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", context);
    final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    if (negativeButton != null) {
      negativeButton.setTypeface(regTypeface);
      negativeButton.setTextColor(context.getResources().getColor(android.R.color.white));
      negativeButton.setBackgroundResource(R.drawable.v2_grey_button_bg);
    }

    final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    if (positiveButton != null) {
      positiveButton.setTypeface(regTypeface);
      positiveButton.setTextColor(context.getResources().getColor(android.R.color.white));
      positiveButton.setBackgroundResource(R.drawable.v2_red_button_bg);
    }

    final Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
    if (neutralButton != null) {
      neutralButton.setTypeface(regTypeface);
      neutralButton.setTextColor(context.getResources().getColor(android.R.color.white));
      neutralButton.setBackgroundResource(R.drawable.v2_red_button_bg);
    }
  }

  /**
   * The caller shows the returned fragment, and confirming it reports portalId back through
   * PortalCallbacks.
   */
  public DialogFragment newPortalConfirmConnectionDialogFragment(String portalName, int portalId) {
    return PortalConfirmConnectionDialogFragment.newInstance(portalName, portalId);
  }

  public DialogFragment newPortalConfirmDisconnectionDialogFragment(int portalId) {
    return PortalConfirmDisconnectionDialogFragment.newInstance(portalId);
  }

  public DialogFragment newDeleteAccountConfirmationDialogFragment() {
    return DeleteAccountConfirmDialogFragment.newInstance();
  }

  /**
   * Asks the user to confirm connecting to a portal. The dialog text is the portal name passed to
   * newInstance, and OK reports the portal id through onPortalConnectionConfirmed.
   */
  public static class PortalConfirmConnectionDialogFragment extends DialogFragment {

    private static final KeyCreator KEY_CREATOR =
        KeyCreator.forClass(PortalConfirmConnectionDialogFragment.class);

    private static class Arguments {
      /**
       * The MESSAGE key carries the portal name itself, not a separate message text.
       */
      static final String MESSAGE = KEY_CREATOR.argument("NAME");
      static final String PORTAL_ID = KEY_CREATOR.argument("PORTAL_ID");
    }

    static PortalConfirmConnectionDialogFragment newInstance(String portalName, int portalId) {
      final Bundle arguments = new Bundle();
      arguments.putString(Arguments.MESSAGE, portalName);
      arguments.putInt(Arguments.PORTAL_ID, portalId);
      PortalConfirmConnectionDialogFragment fragment = new PortalConfirmConnectionDialogFragment();
      fragment.setArguments(arguments);
      return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      final View customTextDialogLayout = View.inflate(getActivity(), R.layout.v2_fragment_custom_text_dialog, null);
      final TextView textView = (TextView) customTextDialogLayout.findViewById(R.id.text_view);
      textView.setText(getArguments().getString(Arguments.MESSAGE));
      builder.setView(customTextDialogLayout);
      // One listener serves both buttons, but only BUTTON_POSITIVE acts, so Cancel just dismisses
      // the dialog with no callback.
      final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (which == DialogInterface.BUTTON_POSITIVE) {
            PortalCallbacks callbacks = getDialogCallbacks(PortalConfirmConnectionDialogFragment.this, PortalCallbacks.class);
            if (callbacks != null) {
              // The id is read from the arguments rather than a field, so it is still available
              // after the fragment is recreated.
              callbacks.onPortalConnectionConfirmed(getArguments().getInt(Arguments.PORTAL_ID));
            }
          }
        }
      };
      builder.setPositiveButton(R.string.button_ok, listener);
      builder.setNegativeButton(R.string.button_cancel, listener);
      return builder.create();
    }

    @Override
    public void onStart() {
      super.onStart();
      ProfileDialogFactory.customizeButtons((AlertDialog) getDialog(), getActivity());
    }
  }

  /**
   * Implemented by the parent fragment or activity hosting the portal dialogs. Each method
   * receives the portalId given to the matching factory method.
   */
  public interface PortalCallbacks {

    void onPortalConnectionConfirmed(int portalId);
    void onPortalDisconnectionConfirmed(int portalId);
  }

  /**
   * Follows the same flow as the connection dialog, but shows a fixed message from string
   * resources and calls onPortalDisconnectionConfirmed on OK.
   */
  public static class PortalConfirmDisconnectionDialogFragment extends DialogFragment {

    private static KeyCreator KEY_CREATOR = KeyCreator.forClass(PortalConfirmDisconnectionDialogFragment.class);

    static class Arguments {
      static final String PORTAL_ID = KEY_CREATOR.argument("PORTAL_ID");

      /**
       * The constructor is private because the class only holds key constants.
       */
      private Arguments() {}
    }

    static PortalConfirmDisconnectionDialogFragment newInstance(int portalId) {
      final Bundle arguments = new Bundle();
      arguments.putInt(Arguments.PORTAL_ID, portalId);
      PortalConfirmDisconnectionDialogFragment fragment = new PortalConfirmDisconnectionDialogFragment();
      fragment.setArguments(arguments);
      return fragment;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      final View customTextDialogLayout = View.inflate(getActivity(), R.layout.v2_fragment_custom_text_dialog, null);
      final TextView textView = (TextView) customTextDialogLayout.findViewById(R.id.text_view);
      textView.setText(getString(R.string.message_remove_account_question));
      builder.setView(customTextDialogLayout);
      final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (which == DialogInterface.BUTTON_POSITIVE) {
            PortalCallbacks callbacks = getDialogCallbacks(PortalConfirmDisconnectionDialogFragment.this, PortalCallbacks.class);
            if (callbacks != null) {
              callbacks.onPortalDisconnectionConfirmed(getArguments().getInt(Arguments.PORTAL_ID));
            }
          }
        }
      };
      builder.setPositiveButton(R.string.button_ok, listener);
      builder.setNegativeButton(R.string.button_cancel, listener);
      return builder.create();
    }

    @Override
    public void onStart() {
      super.onStart();
      ProfileDialogFactory.customizeButtons((AlertDialog) getDialog(), getActivity());
    }
  }

  /**
   * Account deletion dialog where Delete has an effect only after the user types a required
   * confirmation value.
   */
  public static class DeleteAccountConfirmDialogFragment extends DialogFragment {

    /**
     * Set in onCreateDialog and read by the Delete click handler installed in onStart.
     */
    private EditText confirmInput;

    /**
     * The arguments bundle stays empty because this dialog takes no inputs.
     */
    public static DeleteAccountConfirmDialogFragment newInstance() {
      final Bundle arguments = new Bundle();
      DeleteAccountConfirmDialogFragment fragment = new DeleteAccountConfirmDialogFragment();
      fragment.setArguments(arguments);
      return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      final View deleteAccountDialogLayout = View.inflate(getActivity(), R.layout.v2_fragment_delete_account_confirm_dialog, null);
      confirmInput = (EditText) deleteAccountDialogLayout.findViewById(R.id.delete_account_input);
      builder.setView(deleteAccountDialogLayout);
      // Passing a null listener still creates the button. Its click handler is replaced in onStart
      // so that pressing it does not dismiss the dialog on its own.
      builder.setPositiveButton(R.string.button_delete, null);
      builder.setNegativeButton(R.string.button_cancel, null);
      return builder.create();
    }

    @Override
    public void onStart() {
      super.onStart();
      ProfileDialogFactory.customizeButtons((AlertDialog) getDialog(), getActivity());

      // The dialog only closes once the confirmation text matches.
      final AlertDialog dialog = ((AlertDialog) getDialog());
      // getButton only returns the button after super.onStart() has shown the dialog, which is why
      // the handler is attached here and not in onCreateDialog.
      Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
      positiveButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          final String text = confirmInput.getText().toString();
          // The input must exactly match the localized placeholder string, case and spacing
          // included. Any other input makes the click do nothing.
          if (getString(R.string.delete_account_placeholder_value).equals(text)) {
            DeleteAccountCallbacks callbacks = getDialogCallbacks(DeleteAccountConfirmDialogFragment.this, DeleteAccountCallbacks.class);
            if (callbacks != null) {
              // Always passes true, since Cancel keeps its default dismiss-only behaviour and
              // never reaches this callback.
              callbacks.onDeleteAccountConfirmed(true);
            }
            dismiss();
          }
        }
      });
    }
  }

  public interface DeleteAccountCallbacks {

    void onDeleteAccountConfirmed(boolean isConfirmed);
  }
}
