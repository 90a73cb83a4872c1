/*
 * Final wizard screen with back and finish buttons: finish asks the host to end the trainer
 * wizard, and back asks it to return to the previous screen. Both requests are Bundles built by
 * SettingsController.Events and passed to the host activity's handleEvent.
 */
package com.torritix.myetraining.v2.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class WellDoneFragment extends Fragment implements View.OnClickListener
{

    public static WellDoneFragment newInstance()
    {
        return new WellDoneFragment();
    }

    private SettingsController container;

    private View backButton;
    private View finishButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // If the host is not a SettingsController, container stays null and both buttons do
        // nothing.
        if (context instanceof SettingsController) {
            container = (SettingsController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.v2_fragment_well_done, container, false);

        backButton = view.findViewById(R.id.back_button);
        finishButton = view.findViewById(R.id.finish_button);

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Listeners are attached here, after onCreateView has found both views.
        backButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId()) {
            case R.id.finish_button:
                if(container != null) {
                    Bundle finish = SettingsController.Events.make(SettingsController.Events.TRAINER_WIZARD_FINISHED);
                    container.handleEvent(finish);
                }
                break;
            case R.id.back_button:
                if(container != null) {
                    Bundle backToMain = SettingsController.Events.make(SettingsController.Events.BACK);
                    container.handleEvent(backToMain);
                }
                break;
        }
    }
}
