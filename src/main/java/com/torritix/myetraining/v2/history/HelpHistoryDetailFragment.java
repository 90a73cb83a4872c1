/*
 * Shows a help layout over the history detail screen; a tap anywhere on its main layout sends a
 * HELP_DISMISSED event to the hosting activity, which then decides how to close it.
 */
package com.torritix.myetraining.v2.history;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class HelpHistoryDetailFragment extends Fragment {
    private HistoryController container;

    public static HelpHistoryDetailFragment newInstance() {
        return new HelpHistoryDetailFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement HistoryController leaves the field null, and taps then do
        // nothing.
        if (context instanceof HistoryController) {
            container = (HistoryController) context;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.v2_fragment_help_history_detail, container, false);
        view.findViewById(R.id.help_main_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is qualified because the onCreateView parameter named container hides
                // it.
                if (HelpHistoryDetailFragment.this.container != null) {
                    final Bundle data = HistoryController.Events.make(HistoryController.Events.HELP_DISMISSED);
                    HelpHistoryDetailFragment.this.container.handleEvent(data);
                }
            }
        });

        return view;
    }
}
