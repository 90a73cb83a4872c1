/*
 * Shows a contract's page in a WebView and, when the user confirms, reports acceptance of that
 * contract to the hosting activity. newInstance stores the Contract in the fragment arguments.
 * onCreateView binds the views, onStart wires the click listener and loads the contract URL, and
 * onClick reads the same Contract back from the arguments and sends it with a CONTRACT_ACCEPT
 * event to the host's DashboardController. If the host is not a DashboardController, the page
 * still loads but confirming does nothing.
 */
package com.torritix.myetraining.v3.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Contract;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.dashboard.DashboardController;

public class AgreementAcceptFragment extends Fragment implements View.OnClickListener {

    /**
     * Shared key builder that Arguments uses to derive the bundle key under which the contract is
     * stored.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(AgreementAcceptFragment.class);

    /**
     * Set only in onAttach, and only when the host implements DashboardController; it stays null
     * otherwise, and onClick then sends nothing.
     */
    private DashboardController controller;
    private WebView webView;
    private TextView acceptButton;

    /**
     * Passing the contract through arguments rather than a field lets the framework restore it
     * when it recreates the fragment.
     */
    public static AgreementAcceptFragment newInstance(Contract contract) {
        Bundle args = new Bundle();
        args.putParcelable(Arguments.CONTRACT, contract);
        AgreementAcceptFragment fragment = new AgreementAcceptFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DashboardController) {
            controller = (DashboardController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.v3_fragment_agreement, container, false);
        webView = (WebView) rootView.findViewById(R.id.web_view);
        // The layout's close_button is reused as the accept button, so its text is replaced with
        // the confirm-and-accept label.
        acceptButton = (TextView) rootView.findViewById(R.id.close_button);

        acceptButton.setText(R.string.button_confirm_read_accept);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners and page loading happen here because onCreateView has already bound webView
        // and acceptButton by the time onStart runs.
        acceptButton.setOnClickListener(this);

        // Links clicked inside the contract page load into this same WebView instead of being
        // passed to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });

        Bundle args = getArguments();
        // A missing argument bundle or missing contract gives null, and the null-safe chain below
        // then leaves the WebView empty.
        Contract contract = args != null ? (Contract) args.getParcelable(Arguments.CONTRACT) : null;
        String requestUrl = contract != null ? contract.getUrl() : null;
        // TextUtils.isEmpty is true for both null and "", so no load is attempted without a usable
        // URL.
        if (!TextUtils.isEmpty(requestUrl)) {
            webView.loadUrl(requestUrl);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_button:
                if (controller != null) {
                    // agreement accepted event
                    Bundle event = DashboardController.Events.make(DashboardController.Events.CONTRACT_ACCEPT);
                    Bundle args = getArguments();
                    // The contract is read from the arguments again and put into the event even if
                    // it is null.
                    Contract contract = args != null ? (Contract) args.getParcelable(Arguments.CONTRACT) : null;
                    event.putParcelable(DashboardController.Keys.CONTRACT, contract);
                    controller.handleEvent(event);
                }
                break;
        }
    }

    /**
     * Holds the argument key names; the private constructor keeps the class from being
     * instantiated.
     */
    static class Arguments {
        private Arguments() {
        }

        static final String CONTRACT = KEY_CREATOR.argument("CONTRACT");
    }
}
