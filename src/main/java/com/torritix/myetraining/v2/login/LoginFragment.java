/*
 * Sign-in form with email and password fields, a cancel button and a question-mark control for
 * password reset. onCreateView fills the fields from state kept through StateFragment or, when
 * there is none, from the username argument, and onSaveInstanceState writes the current text back
 * there. onClick sends LOGIN_CONFIRM with both values once isComplete passes, or sends
 * LOGIN_CANCEL or LOGIN_RESET_PASSWORD to the host LoginController.
 */
package com.torritix.myetraining.v2.login;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.gui.FontCache;

public class LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Keys for the username argument and the saved field text. Reading creator, which is declared
     * below, works because Keys is its own class and is initialised on first use from
     * LoginFragment's code.
     */
    private static class Keys {

        static final String USERNAME = creator.key("USERNAME");

        static final String PASSWORD = creator.key("PASSWORD");
    }

    private static final KeyCreator creator = KeyCreator.forClass(LoginFragment.class);

    /**
     * Host activity when it implements LoginController; otherwise null, and no events are sent.
     */
    private LoginController container;

    private EditText usernameInput;

    private EditText passwordInput;

    private View cancelButton;

    private View loginButton;

    /**
     * The screen position of this control also bounds the password field's touch area in onStart.
     */
    private View questionMark;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * Pre-fills the username field on first display; saved state takes priority over this argument
     * after that.
     */
    public static LoginFragment newInstanceWithUsername(String username) {
        LoginFragment instance = new LoginFragment();

        Bundle arguments = new Bundle();
        arguments.putString(Keys.USERNAME, username);

        instance.setArguments(arguments);

        return instance;
    }

    /**
     * Reports at most one missing field, checking the username first. With both fields empty, the
     * toast names only the email field, because the username is labelled with R.string.email.
     */
    private boolean isComplete() {
        String partialName = "";
        String username = this.usernameInput.getText().toString();
        String password = this.passwordInput.getText().toString();

        boolean result = true;
        if (TextUtils.isEmpty(username)) {
            result = false;
            partialName = this.getString(R.string.email);
        } else if (TextUtils.isEmpty(password)) {
            result = false;
            partialName = this.getString(R.string.password);
        }

        if (!result) {
            Toast.makeText(getActivity(), getString(R.string.message_missing_field, partialName), Toast.LENGTH_LONG).show();
        }

        return result;
    }

    private boolean isValid() {
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof LoginController) {
            this.container = (LoginController) context;
        }
    }

    private Bundle buildAttemptLoginEvent() {
        String username = this.usernameInput.getText().toString();
        String password = this.passwordInput.getText().toString();

        // The event carries the raw field text, untrimmed.
        Bundle loginEvent = LoginController.Events.make(LoginController.Events.LOGIN_CONFIRM);
        loginEvent.putString(LoginController.Keys.USERNAME, username);
        loginEvent.putString(LoginController.Keys.PASSWORD, password);

        return loginEvent;
    }

    @Override
    public void onClick(View v) {
        Bundle event = null;

        switch (v.getId()) {
            case R.id.login_login_button:
                // isComplete shows its own toast, so an incomplete form sends nothing.
                if (this.isComplete() && this.isValid()) event = this.buildAttemptLoginEvent();
                break;
            case R.id.login_cancel_button:
                event = LoginController.Events.make(LoginController.Events.LOGIN_CANCEL);
                break;
            case R.id.login_question_mark:
                // The current username is sent with the reset request even when it is empty.
                String username = this.usernameInput.getText().toString();

                event = LoginController.Events.make(LoginController.Events.LOGIN_RESET_PASSWORD);
                event.putString(LoginController.Keys.USERNAME, username);
                break;
        }

        if (this.container != null && event != null) {
            this.container.handleEvent(event);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before the views exist; non-null state means the fragment is being recreated.
        Bundle state = StateFragment.getState(this);

        View v = inflater.inflate(R.layout.v2_fragment_login, container, false);

        this.usernameInput = v.findViewById(R.id.username_input);
        this.passwordInput = v.findViewById(R.id.password_input);
        this.cancelButton = v.findViewById(R.id.login_cancel_button);
        this.loginButton = v.findViewById(R.id.login_login_button);
        this.questionMark = v.findViewById(R.id.login_question_mark);

        // Saved text wins over the argument, so a recreated form shows what the user typed rather
        // than the initial username. The password is restored only from this state.
        if (state != null) {
            String username = state.getString(Keys.USERNAME),
                    password = state.getString(Keys.PASSWORD);

            this.usernameInput.setText(username);
            this.passwordInput.setText(password);
        } else {
            Bundle arguments = this.getArguments();
            if (arguments != null) {
                String username = arguments.getString(Keys.USERNAME);

                this.usernameInput.setText(username);
            }
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The values go into a separate bundle kept through StateFragment rather than outState,
        // and onCreateView reads them back with StateFragment.getState.
        Bundle state = new Bundle();

        // A field is null if the view was never created, and that field is then left out of the
        // state.
        if (this.usernameInput != null) {
            String username = this.usernameInput.getText().toString();
            state.putString(Keys.USERNAME, username);
        }

        if (this.passwordInput != null) {
            String password = this.passwordInput.getText().toString();
            state.putString(Keys.PASSWORD, password);
        }

        StateFragment.saveState(state, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The font is applied again on every start, using the views found in onCreateView.
        Typeface typeface = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", getActivity());
        this.usernameInput.setTypeface(typeface);
        this.passwordInput.setTypeface(typeface);
        this.cancelButton.setOnClickListener(this);
        this.loginButton.setOnClickListener(this);
        // Limits which touches the password field handles, using the question mark's left edge on
        // screen, which is measured again on each touch.
        this.passwordInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int location[] = {0, 0};
                questionMark.getLocationOnScreen(location);
                final int clearPadding = location[0];

                // Touches at or to the right of that edge are consumed so the field does not react
                // to them. For example, with the mark at x=900, a touch at x=950 returns true,
                // while a touch at x=400 calls performClick and returns false so the field handles
                // it.
                if (event.getRawX() >= clearPadding) {
                    return true;
                }

                v.performClick();
                return false;
            }
        });
        this.questionMark.setOnClickListener(this);
    }
}
