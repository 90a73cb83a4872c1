/*
 * Overlay fragment that shows the text returned by TransactionLogger.getLogcatOutput and lets the
 * user close it. show adds it to a container under a fixed tag, which is how getAttachedInstance
 * later finds it in the same FragmentManager. The view references are captured in onCreateView,
 * the close handler is wired in onStart, and the text is reloaded on every onResume. The overlay
 * therefore shows the log as it was when the fragment last came to the foreground.
 */
package com.torritix.myetraining.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torritix.myetraining.R;

public class LogOverlayFragment extends Fragment {

    public static LogOverlayFragment newInstance() {
        Bundle args = new Bundle();

        LogOverlayFragment fragment = new LogOverlayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static LogOverlayFragment getAttachedInstance(FragmentManager fm) {
        if (fm != null) {
            Fragment fragment = fm.findFragmentByTag(TAG);
            // Returns null when the manager is missing, when no fragment has the tag, or when the
            // tagged fragment is of another type.
            if (fragment instanceof LogOverlayFragment)
                return (LogOverlayFragment)fragment;
        }
        return null;
    }

    /**
     * Class name used as the fragment tag by both show and getAttachedInstance.
     */
    private static final String TAG = LogOverlayFragment.class.getName();

    private View closeButton;
    private TextView textView;

    public LogOverlayFragment() {
        // Required empty public constructor
    }

    public void show(FragmentManager manager, int containerViewId) {
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(containerViewId, this, TAG);
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_log_overlay, container, false);
        closeButton = view.findViewById(R.id.close_button);
        textView = (TextView)view.findViewById(R.id.log_debug);
        return view;
    }

    public void onStart() {
        super.onStart();

        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fragmentManager = null;

                    // Removes itself through the manager that owns it: the parent fragment's child
                    // manager when nested, otherwise the activity's support manager. If neither
                    // exists, the click does nothing.
                    Fragment parentFragment = getParentFragment();
                    if (parentFragment != null) {
                        fragmentManager = parentFragment.getChildFragmentManager();
                    } else {
                        FragmentActivity parentActivity = getActivity();
                        if (parentActivity != null) {
                            fragmentManager = parentActivity.getSupportFragmentManager();
                        }
                    }

                    if (fragmentManager != null) {
                        try {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.remove(LogOverlayFragment.this);
                            fragmentTransaction.commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    public void onResume() {
        super.onResume();

        String logcatOutput = TransactionLogger.getLogcatOutput();
        textView.setText(logcatOutput);

    }
}
