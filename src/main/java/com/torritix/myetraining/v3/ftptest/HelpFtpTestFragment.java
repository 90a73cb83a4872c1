/*
 * Shows a help page for the FTP test in a WebView with a transparent background, loaded from the
 * URL given to newInstance. A tap on the surrounding layout sends a HELP_DISMISSED event to the
 * hosting activity, but only when that activity implements FtpTestController.
 */
package com.torritix.myetraining.v3.ftptest;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;

public class HelpFtpTestFragment extends Fragment {

    private static KeyCreator
            KEY_CREATOR = KeyCreator.forClass(HelpFtpTestFragment.class);

    /**
     * Null unless the hosting activity implements FtpTestController; in that case taps are
     * ignored.
     */
    private FtpTestController controller;


    public HelpFtpTestFragment() {
        // Required empty public constructor
    }


    /**
     * Keeps the URL in the arguments rather than in a field, so it survives the system recreating
     * the fragment.
     */
    public static HelpFtpTestFragment newInstance(String url) {
        Bundle bundle = new Bundle();
        bundle.putString(Arguments.URL, url);
        HelpFtpTestFragment fragment = new HelpFtpTestFragment();

        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FtpTestController) {
            controller = (FtpTestController) context;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.v3_fragment_help_fpt_test, container, false);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(controller != null) {
                    final Bundle event = FtpTestController.Events.make(FtpTestController.Events.HELP_DISMISSED);
                    controller.handleEvent(event);
                }
            }
        };

        view.findViewById(R.id.help_main_layout).setOnClickListener(listener);

        WebView webView = view.findViewById(R.id.web_view);
        // Color 0 is fully transparent, which lets the layout behind show through the page.
        webView.setBackgroundColor(0);

        final Bundle bundle = getArguments();

        final String url = bundle != null ? bundle.getString(Arguments.URL) : null;

        webView.loadUrl(url);

        return view;
    }


    /**
     * Argument key derived from this class, shared by newInstance and onCreateView.
     */
    private static class Arguments {
        final static String URL = KEY_CREATOR.argument("URL");
    }
}
