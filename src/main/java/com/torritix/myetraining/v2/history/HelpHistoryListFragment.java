/*
 * Shows a help layout over the history list; tapping its main layout builds a HELP_DISMISSED event
 * and passes it to the host activity's handleEvent.
 */
package com.torritix.myetraining.v2.history;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class HelpHistoryListFragment extends Fragment {
    private HistoryController container;

    public static HelpHistoryListFragment newInstance() {
        return new HelpHistoryListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host is kept only if it implements HistoryController; otherwise taps are ignored.
        if (context instanceof HistoryController) {
            container = (HistoryController) context;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.v2_fragment_help_history_list, container, false);
        view.findViewById(R.id.help_main_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Qualified access is needed because the ViewGroup parameter shares the field's
                // name.
                if (HelpHistoryListFragment.this.container != null) {
                    final Bundle data = HistoryController.Events.make(HistoryController.Events.HELP_DISMISSED);
                    HelpHistoryListFragment.this.container.handleEvent(data);
                }
            }
        });

        return view;
    }
}
