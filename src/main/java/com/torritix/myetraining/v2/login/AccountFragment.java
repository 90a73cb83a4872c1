/*
 * Entry screen that offers sign-in, sign-up and help, and turns each tap into a LoginController
 * event bundle. onCreateView finds the three text views, and onStart makes this fragment their
 * click listener. onClick maps the tapped view's id to an event code and hands the bundle to the
 * host activity captured in onAttach.
 */
package com.torritix.myetraining.v2.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class AccountFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, set only when it implements LoginController; otherwise it stays null and taps
     * send nothing.
     */
    private LoginController container;

    private TextView signInButton;

    private TextView signUpButton;

    private TextView helpButton;

    public static AccountFragment newInstance() {
        return new AccountFragment();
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

        // Any id other than the three buttons leaves event null, so nothing is sent.
        switch (v.getId()) {
            case R.id.account_login_button:
                event = LoginController.Events.make(LoginController.Events.ACCOUNT_LOGIN);
                break;
            case R.id.account_signup_button:
                event = LoginController.Events.make(LoginController.Events.ACCOUNT_SIGNUP);
                break;
            case R.id.account_help:
                event = LoginController.Events.make(LoginController.Events.ACCOUNT_HELP_REQUEST);
                break;
        }

        if (this.container != null && event != null) {
            this.container.handleEvent(event);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_account, container, false);

        this.signInButton = view.findViewById(R.id.account_login_button);
        this.signUpButton = view.findViewById(R.id.account_signup_button);
        this.helpButton = view.findViewById(R.id.account_help);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are attached here, using the views found in onCreateView, which the fragment
        // lifecycle runs before onStart.
        this.signInButton.setOnClickListener(AccountFragment.this);
        this.signUpButton.setOnClickListener(this);
        this.helpButton.setOnClickListener(AccountFragment.this);
    }
}
