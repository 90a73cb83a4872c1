/*
 * Shows the help page for the program list; a tap on its main layout sends HELP_DISMISSED to the
 * hosting BaseTrainingController, which handles the dismissal.
 */
package com.torritix.myetraining.v2.basetraining.programmode;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.v2.basetraining.BaseTrainingController;

public class HelpProgramListFragment extends Fragment {

    public static HelpProgramListFragment newInstance() {
        return new HelpProgramListFragment();
    }

    private BaseTrainingController container;

    /**
     * The framework re-creates fragments through a public no-argument constructor.
     */
    public HelpProgramListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof BaseTrainingController) {
            // Without a BaseTrainingController host, container stays null and the tap handler
            // sends nothing.
            container = (BaseTrainingController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.v2_fragment_help_program_list, container, false);

        v.findViewById(R.id.help_main_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HelpProgramListFragment.this.container != null) {
                    Bundle msg = BaseTrainingController.Events.make(BaseTrainingController.Events.HELP_DISMISSED);
                    HelpProgramListFragment.this.container.handleEvent(msg);
                }
            }
        });

        return v;
    }
}
