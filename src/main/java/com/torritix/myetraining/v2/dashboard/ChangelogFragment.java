/*
 * Shows an HTML string in a WebView and reports a tap on the close button back to the hosting
 * dashboard. The HTML travels through the fragment arguments: newInstance stores it and onStart
 * reads it back and loads it, so it is still available when the framework recreates the fragment.
 * The host activity becomes the controller only if it implements DashboardController.
 */
package com.torritix.myetraining.v2.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;

public class ChangelogFragment extends Fragment implements View.OnClickListener {

    /**
     * Null when the host is not a DashboardController, and then the close button has no effect.
     */
    private DashboardController controller;

    private View closeButton;
    private WebView webView;

    /**
     * Puts the HTML in the arguments Bundle rather than in a field, because the framework restores
     * arguments when it rebuilds the fragment.
     */
    public static ChangelogFragment newInstance(String htmlText) {
        Bundle arguments = new Bundle();
        arguments.putString(Arguments.HTML_TEXT, htmlText);
        ChangelogFragment fragment = new ChangelogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DashboardController) {
            this.controller = (DashboardController) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to
        // container itself.
        final View view = inflater.inflate(R.layout.v3_fragment_agreement, container, false);

        this.closeButton = view.findViewById(R.id.close_button);
        this.webView = (WebView) view.findViewById(R.id.web_view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        this.closeButton.setOnClickListener(this);
        Bundle arguments = getArguments();
        // Missing arguments give an empty page. The load runs on every start, after onCreateView
        // has set webView.
        String htmlText = arguments != null ? arguments.getString(Arguments.HTML_TEXT) : "";
        webView.loadData(htmlText, "text/html", "utf-8");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_button:
                if (controller != null) {
                    Bundle event = DashboardController.Events.make(DashboardController.Events.BACK);
                    controller.handleEvent(event);
                }
        }
    }

    private static class Arguments {
        /**
         * Initialized on first access. By then the outer class's KEY_CREATOR, declared further
         * down, is already set.
         */
        static final String HTML_TEXT = KEY_CREATOR.argument("HTML_TEXT");
    }

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(ChangelogFragment.class);
}
