/*
 * Shows a help panel for program editing and reports when the user closes it. A tap on the main
 * layout, or on the scroll view's child when the layout has one, sends a HELP_DISMISSED event to
 * the controller captured in onAttach.
 */
package com.torritix.myetraining.v3.basetraining.programmode;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.v2.basetraining.BaseTrainingController;

public class HelpEditProgramFragment extends Fragment {

    private BaseTrainingController controller;

    public static HelpEditProgramFragment newInstance() {
        Bundle args = new Bundle();
        HelpEditProgramFragment fragment = new HelpEditProgramFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is kept only if it implements BaseTrainingController; otherwise controller
        // stays null and taps on the panel do nothing.
        if (context instanceof BaseTrainingController) {
            this.controller = (BaseTrainingController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v3_fragment_help_edit_program, container, false);

        v.findViewById(R.id.help_main_layout).setOnClickListener(dismissListener);
        // The scroll child is optional in the layout, so its listener is attached only when the
        // view exists; the main layout is looked up without a check.
        View scrollChild = v.findViewById(R.id.help_scrollview_child);
        if(scrollChild != null) {
            scrollChild.setOnClickListener(dismissListener);
        }

        return v;
    }

    /**
     * One listener is shared by both views, so either tap sends the same single event.
     */
    private final View.OnClickListener dismissListener =
            new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (HelpEditProgramFragment.this.controller != null) {
                        Bundle event = BaseTrainingController.Events.make(BaseTrainingController.Events.HELP_DISMISSED);
                        HelpEditProgramFragment.this.controller.handleEvent(event);
                    }
                }
            };
}
