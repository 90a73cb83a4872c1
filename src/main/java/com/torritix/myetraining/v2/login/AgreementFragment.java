/*
 * Shows a terms page in a WebView with cancel and accept buttons, and reports the user's choice to
 * the host LoginController. newInstance stores the page URL in the arguments, and onCreate
 * compares that URL with one fixed address to decide whether the page is the license or the
 * privacy text. onStart wires the buttons and loads the URL, and onClick turns each button into
 * the matching license or privacy event.
 */
package com.torritix.myetraining.v2.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;

public class AgreementFragment extends Fragment implements View.OnClickListener {

    private static final KeyCreator creator = KeyCreator.forClass(AgreementFragment.class);

    private static class Arguments {

        /**
         * Argument key for the page URL, built by the class's KeyCreator.
         */
        static final String URL = creator.argument("URL");
    }

    /**
     * Host activity when it implements LoginController; otherwise null, and clicks send nothing.
     */
    private LoginController container;

    /**
     * True only for the one license URL; any other URL counts as the privacy page.
     */
    private boolean isShowingLicense;

    private WebView webView;

    private View cancelButton;

    private View acceptButton;

    /**
     * The URL is required, since onCreate and onStart both read it back from these arguments.
     */
    public static AgreementFragment newInstance(String termsURL) {
        AgreementFragment instance = new AgreementFragment();

        Bundle arguments = new Bundle();
        arguments.putString(Arguments.URL, termsURL);

        instance.setArguments(arguments);

        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof LoginController) {
            this.container = (LoginController) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the fragment to come from newInstance with a non-null URL, because a bare
        // constructor leaves no arguments to read.
        final String url = this.getArguments().getString(Arguments.URL);
        this.isShowingLicense = url.equals("https://repository.example/contracts/app/contract_app.html");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.v2_fragment_agreement, container, false);

        this.webView = v.findViewById(R.id.agreement_web_view);
        this.cancelButton = v.findViewById(R.id.agreement_cancel_button);
        this.acceptButton = v.findViewById(R.id.agreement_accept_button);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        this.cancelButton.setOnClickListener(AgreementFragment.this);
        this.acceptButton.setOnClickListener(AgreementFragment.this);
        // A link tapped in the page is loaded into this same WebView, and returning false lets the
        // WebView carry on with the navigation itself.
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        // This runs on every start, so coming back to the screen reloads the original page from
        // the arguments.
        this.webView.loadUrl(this.getArguments().getString(Arguments.URL));
    }

    @Override
    public void onClick(View v) {
        Bundle event = null;

        switch (v.getId()) {
            case R.id.agreement_cancel_button:
                // The same button sends a different event depending on the page. For example,
                // cancel on the license page sends AGREEMENT_LICENSE_CANCEL, and on any other page
                // it sends AGREEMENT_PRIVACY_CANCEL.
                event = this.isShowingLicense
                        ? LoginController.Events.make(LoginController.Events.AGREEMENT_LICENSE_CANCEL)
                        : LoginController.Events.make(LoginController.Events.AGREEMENT_PRIVACY_CANCEL);
                break;
            case R.id.agreement_accept_button:
                event = this.isShowingLicense
                        ? LoginController.Events.make(LoginController.Events.AGREEMENT_LICENSE_CONFIRM)
                        : LoginController.Events.make(LoginController.Events.AGREEMENT_PRIVACY_CONFIRM);
                break;
        }

        if (this.container != null && event != null) {
            this.container.handleEvent(event);
        }
    }
}
