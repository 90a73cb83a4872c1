/*
 * Password reset form with one email field and reset and cancel buttons. newInstanceWithEmail
 * stores an address that pre-fills the field on first creation. On reset, isComplete and isValid
 * each show a toast when they fail, and RESET_PASSWORD_CONFIRM is sent with the address only when
 * both pass. Cancel sends RESET_PASSWORD_CANCEL along with the address the screen was opened with,
 * if there was one.
 */
package com.torritix.myetraining.v2.login;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.gui.FontCache;

public class ResetPasswordFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key for the address, built from creator; the nested Keys class is initialised on
     * first use, after creator exists.
     */
    private static class Keys {

        static final String EMAIL = creator.key("EMAIL");
    }

    private static final KeyCreator creator = KeyCreator.forClass(ResetPasswordFragment.class);

    private LoginController container;

    private View cancelButton;

    private View resetButton;

    private EditText emailInput;

    /**
     * The address pre-fills the field and is handed back to the controller on cancel.
     */
    public static ResetPasswordFragment newInstanceWithEmail(String email) {
        ResetPasswordFragment instance = new ResetPasswordFragment();

        Bundle arguments = new Bundle();
        arguments.putString(Keys.EMAIL, email);

        instance.setArguments(arguments);

        return instance;
    }

    public static ResetPasswordFragment newInstance() {
        return new ResetPasswordFragment();
    }

    /**
     * Only checks for an empty field; the address format is left to isValid.
     */
    private boolean isComplete() {
        boolean valid = true;

        String partialName = "";
        if (TextUtils.isEmpty(this.emailInput.getText().toString())) {
            partialName = this.getString(R.string.email);
            valid = false;
        }

        if (!valid) {
            // Any exception while showing the toast is ignored, so the check still returns false.
            try {
                Toast.makeText(getActivity(), this.getString(R.string.message_missing_field, partialName), Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
            }
        }
        return valid;
    }

    private boolean isValid() {
        boolean valid = true;

        String partialName = "";
        // Whether the address is valid rests entirely on Utils.isValidEmail, obtained for the
        // fragment's activity.
        Utils utils = Utils.getInstance(this.getActivity());
        String email = this.emailInput.getText().toString();
        if (!utils.isValidEmail(email)) {
            partialName = this.getString(R.string.email);
            valid = false;
        }

        if (!valid) {
            try {
                Toast.makeText(getActivity(), this.getString(R.string.message_invalid_field, partialName), Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
            }
        }

        return valid;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof LoginController) {
            this.container = (LoginController) context;
        }
    }

    @Override
    public void onClick(View v) {
        Bundle event = null;

        switch (v.getId()) {
            case R.id.reset_password_reset_button:
                // isComplete runs first and short-circuits, so an empty field produces one toast
                // rather than two.
                if (this.isComplete() && this.isValid()) {
                    String email = this.emailInput.getText().toString();

                    event = LoginController.Events.make(LoginController.Events.RESET_PASSWORD_CONFIRM);
                    // The address travels under the USERNAME key, the same key LoginFragment uses
                    // for the username.
                    event.putString(LoginController.Keys.USERNAME, email);
                }
                break;
            case R.id.reset_password_cancel_button:
                event = LoginController.Events.make(LoginController.Events.RESET_PASSWORD_CANCEL);
                // Hands back the address passed at creation, not any text typed since. A fragment
                // made with newInstance sends the event without an address.
                if (this.getArguments() != null) {
                    event.putString(LoginController.Keys.USERNAME, this.getArguments().getString(Keys.EMAIL));
                }
                break;
        }

        if (this.container != null && event != null) {
            this.container.handleEvent(event);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.v2_fragment_reset_password, container, false);

        this.cancelButton = v.findViewById(R.id.reset_password_cancel_button);
        this.resetButton = v.findViewById(R.id.reset_password_reset_button);
        this.emailInput = v.findViewById(R.id.reset_email_input);

        // Pre-fills only on first creation, so the argument does not overwrite the field when the
        // fragment is recreated.
        if (savedInstanceState == null) {
            String email = null;

            Bundle arguments = this.getArguments();
            if (arguments != null) {
                email = arguments.getString(Keys.EMAIL);
            }

            // An empty or missing address leaves the field untouched.
            if (!TextUtils.isEmpty(email)) {
                this.emailInput.setText(email);
            }
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Font and listeners are applied on each start, after onCreateView has found the views.
        Typeface typeface = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", getActivity());
        this.emailInput.setTypeface(typeface);
        this.cancelButton.setOnClickListener(this);
        this.resetButton.setOnClickListener(this);
    }
}
