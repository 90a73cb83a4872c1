/*
 * Shows an agreement page in a WebView and reports a close tap to the hosting activity.
 * newInstance stores the URL in the fragment's arguments, and onAttach keeps the host only when it
 * implements LoginController. onCreateView finds the web view and close button, and onStart then
 * wires them and loads the URL, so onStart relies on onCreateView having run first. Tapping close
 * sends V2_AGREEMENT_CLOSE to the controller; if the host is not a controller, the tap does
 * nothing.
 */
package com.torritix.myetraining.v3.login;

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
import com.torritix.myetraining.v2.login.LoginController;

public class AgreementFragment extends Fragment implements View.OnClickListener {

    /**
     * Used by Arguments to build the argument key names for this class.
     */
    private static KeyCreator KEY_CREATOR = KeyCreator.forClass(AgreementFragment.class);

    static class Arguments {
        static final String URL = KEY_CREATOR.argument("URL");

        private Arguments() { }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param url The URL of the agreement to be shown.
     * @return A new instance of AgreementFragment.
     */
    public static AgreementFragment newInstance(String url) {
        Bundle arguments = new Bundle();
        // The same key is read back in onStart to load the page.
        arguments.putString(Arguments.URL, url);

        AgreementFragment fragment = new AgreementFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    private LoginController controller;

    private WebView webView;
    private View closeButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof LoginController) {
            // Left null when the host isn't a LoginController, and onClick then ignores taps.
            controller = (LoginController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.v3_fragment_agreement, container, false);
        webView = view.findViewById(R.id.web_view);
        closeButton = view.findViewById(R.id.close_button);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Wiring and loading happen in onStart, so each restart of the fragment sets the client
        // again and reloads the page.
        closeButton.setOnClickListener(this);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                wv.loadUrl(url);
                return false;
            }
        });

        // Assumes the fragment came from newInstance; without arguments, getArguments() returns
        // null and this line throws.
        String url = getArguments().getString(Arguments.URL);
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View view) {
        // The id check means only the close button can send the close event.
        if (view.getId() == R.id.close_button && controller != null) {
            Bundle event = LoginController.Events.make(LoginController.Events.V2_AGREEMENT_CLOSE);
            controller.handleEvent(event);
        }
    }
}
