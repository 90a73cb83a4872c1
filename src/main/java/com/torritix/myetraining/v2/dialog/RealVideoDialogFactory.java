/*
 * Builds two filter dialogs as DialogFragments: one where the user types a whole number, and one
 * where the user picks a sort order between date and rate. The enum singleton forwards to each
 * fragment's newInstance, which stores the inputs in the arguments Bundle. Results go to a
 * SelectedFilterCallbacks implementation, looked up on the parent fragment first and then on the
 * activity. The number dialog keeps its current value across recreation through StateFragment, and
 * the sort dialog through the saved instance state. Both restyle their buttons in onStart, after
 * the dialog is shown.
 */
package com.torritix.myetraining.v2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.gui.FontCache;

public enum RealVideoDialogFactory {

  INSTANCE;

  /**
   * The parent fragment is preferred over the activity. A missing parent fails isInstance and
   * falls through, and null comes back when neither implements the interface, so callers check for
   * null before use.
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
   * Uses white text and the regular typeface on every button, with a grey background for negative
   * and red for positive and neutral. It needs the buttons that exist only once the dialog is
   * shown, so callers run it after super.onStart().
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

  public static RealVideoDialogFactory getInstance() {
    return INSTANCE;
  }

  /**
   * tag comes back unchanged in onNumberSelected, so one listener can tell several number dialogs
   * apart.
   */
  public DialogFragment newSelectNumberDialogFragment(int initialValue, String title, int tag) {
    return SelectNumberDialogFragment.newInstance(initialValue, title, tag);
  }

  public DialogFragment newSelectOrderByDialogFragment(int orderByTag) {
    return SelectOrderByDialogFragment.newInstance(orderByTag);
  }

  /**
   * The fragment is both the text watcher of its input field and the click listener for both
   * buttons.
   */
  public static class SelectNumberDialogFragment extends DialogFragment implements TextWatcher, DialogInterface.OnClickListener {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectNumberDialogFragment.class);
    private EditText numberInput;
    /**
     * Holds the last value that parsed from the input, which seeds the field after recreation.
     * onClick parses the field text directly instead of reading this value.
     */
    private int selectedValue;

    private static class Arguments {
      public static final String TITLE = KEY_CREATOR.argument("TITLE");
      public static final String VALUE = KEY_CREATOR.argument("VALUE");
      public static final String TAG = KEY_CREATOR.argument("TAG");
    }

    public static SelectNumberDialogFragment newInstance(int initialValue, String title, int tag) {
      final Bundle arguments = new Bundle();
      arguments.putInt(Arguments.VALUE, initialValue);
      arguments.putString(Arguments.TITLE, title);
      arguments.putInt(Arguments.TAG, tag);
      SelectNumberDialogFragment dialogFragment = new SelectNumberDialogFragment();
      dialogFragment.setArguments(arguments);
      return dialogFragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Keeps the last value that parses. Typing 42 stores 42, while clearing the field leaves the
     * value unchanged. Text too large for an int, such as 99999999999, throws
     * NumberFormatException and also leaves the value unchanged.
     */
    @Override
    public void afterTextChanged(Editable s) {
      if (!TextUtils.isEmpty(s)) {
        try {
          int value = Integer.parseInt(s.toString());
          this.selectedValue = value;
        } catch (NumberFormatException exc) {
          // keep the last valid value
        }
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Saved state, when present, overrides the initial argument, so a recreated dialog shows the
      // user's last parseable entry.
      final Bundle state = StateFragment.getState(this);
      selectedValue = getArguments().getInt(Arguments.VALUE);
      if (state != null) {
        selectedValue = state.getInt(Arguments.VALUE);
      }
      final View selectNumberDialog = View.inflate(getActivity(), R.layout.fragment_select_number_dialog, null);
      numberInput = (EditText) selectNumberDialog.findViewById(R.id.number_input);
      numberInput.setText(Integer.toString(selectedValue));
      // The watcher is attached after setText, so filling in the initial value does not run
      // afterTextChanged.
      numberInput.addTextChangedListener(this);
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(getArguments().getString(Arguments.TITLE));
      builder.setView(selectNumberDialog);
      builder.setPositiveButton(R.string.button_ok, this);
      builder.setNegativeButton(R.string.button_cancel, this);
      return builder.create();
    }

    /**
     * Both buttons route here, and the handler returns early without a listener. OK parses the
     * current text, and empty or unparseable text reports 0 with the dialog's tag. Cancel also
     * reports 0 with the same tag.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
      SelectedFilterCallbacks callbacks = getDialogCallbacks(this, SelectedFilterCallbacks.class);
      if (callbacks != null) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          try {
            int value = Integer.parseInt(numberInput.getText().toString());
            selectedValue = value;
            callbacks.onNumberSelected(value, getArguments().getInt(Arguments.TAG));
          } catch (NumberFormatException exc) {
            callbacks.onNumberSelected(0, getArguments().getInt(Arguments.TAG));
          }
        } else {
          callbacks.onNumberSelected(0, getArguments().getInt(Arguments.TAG));
        }
      }
    }

    /**
     * Stores selectedValue through StateFragment, and onCreateDialog reads it back with
     * StateFragment.getState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      final Bundle state = new Bundle();
      state.putInt(Arguments.VALUE, selectedValue);
      StateFragment.saveState(state, SelectNumberDialogFragment.this);
    }

    @Override
    public void onStart() {
      super.onStart();
      RealVideoDialogFactory.customizeButtons((AlertDialog) getDialog(), getActivity());
    }
  }

  /**
   * Single-choice sort dialog. The order value used by callers and the list index differ, so the
   * value is converted both when the dialog opens and when OK is pressed.
   */
  public static class SelectOrderByDialogFragment extends DialogFragment {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectOrderByDialogFragment.class);
    /**
     * Index of the checked row. It changes on each row click and is kept across recreation under
     * Keys.SELECTED_INDEX.
     */
    private int selectedIndex;

    private static class Keys {
      static final String SELECTED_INDEX = KEY_CREATOR.key("SELECTED_INDEX");
    }

    private static class Arguments {
      static final String INITIAL_VALUE = KEY_CREATOR.argument("INITIAL_VALUE");
    }

    static SelectOrderByDialogFragment newInstance(int initialValue) {
      final Bundle arguments = new Bundle();
      arguments.putInt(Arguments.INITIAL_VALUE, initialValue);
      SelectOrderByDialogFragment fragment = new SelectOrderByDialogFragment();
      fragment.setArguments(arguments);
      return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // A restored index takes precedence over the initial argument, so recreation keeps a choice
      // the user has not yet confirmed.
      if (savedInstanceState != null) {
        selectedIndex = savedInstanceState.getInt(Keys.SELECTED_INDEX);
      } else {
        // order value 1 = date (index 0), 2 = rate (index 1)
        final int orderByValue = getArguments().getInt(Arguments.INITIAL_VALUE);
        // Any value other than 1 or 2, for example 0 or 7, also selects index 0.
        switch (orderByValue) {
          case 1:
            selectedIndex = 0;
            break;
          case 2:
            selectedIndex = 1;
            break;
          default:
            selectedIndex = 0;
            break;
        }
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.sort_by);
      builder.setSingleChoiceItems(new String[]{getString(R.string.date), getString(R.string.rate)},
                                   selectedIndex, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int position) {
          // Only records the choice, and nothing is reported until OK is pressed.
          selectedIndex = position;
        }
      });
      // No negative button is set, so closing the dialog any other way sends no callback.
      builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          SelectedFilterCallbacks callbacks = getDialogCallbacks(SelectOrderByDialogFragment.this, SelectedFilterCallbacks.class);
          if (callbacks != null) {
            int value = 1;
            // Reverses the opening conversion: index 1 reports 2, while index 0 or any other index
            // reports 1.
            switch (selectedIndex) {
              case 0:
                value = 1;
                break;
              case 1:
                value = 2;
                break;
              default:
                value = 1;
                break;
            }
            callbacks.onOrderBySelected(value);
          }
        }
      });
      return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt(Keys.SELECTED_INDEX, selectedIndex);
    }

    @Override
    public void onStart() {
      super.onStart();
      RealVideoDialogFactory.customizeButtons((AlertDialog) getDialog(), getActivity());
    }
  }

  /**
   * Implemented by the parent fragment or activity hosting the filter dialogs. onOrderBySelected
   * receives 1 or 2.
   */
  public interface SelectedFilterCallbacks {

    void onNumberSelected(int number, int tag);

    void onOrderBySelected(int orderBy);
  }
}
