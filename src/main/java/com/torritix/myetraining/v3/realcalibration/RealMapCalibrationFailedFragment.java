/*
 * Shows an error message from the controller and maps three buttons to controller events: Back to
 * BACK, Next to WIZARD_END and Retry to WIZARD_RETRY. The controller is the attaching context when
 * it implements RealMapCalibrationController. Without one, every button does nothing and the label
 * keeps its layout text. Listeners and the message are applied in onStart, which runs after
 * onCreateView has bound the views.
 */
package com.torritix.myetraining.v3.realcalibration;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class RealMapCalibrationFailedFragment extends Fragment implements View.OnClickListener
{
    //**************************************************************************
    // Members (Controller)
    //**************************************************************************
    private RealMapCalibrationController controller;

    //**************************************************************************
    // Members (UI)
    //**************************************************************************
    private View nextButton;
    private View backButton;
    private TextView errorLabel;
    private View retryButton;

    //**************************************************************************
    // Fragment methods
    //**************************************************************************
    public static RealMapCalibrationFailedFragment newInstance()
    {
        Bundle args = new Bundle();
        RealMapCalibrationFailedFragment fragment = new RealMapCalibrationFailedFragment();
        fragment.setArguments(args);

        return fragment;
    }

    //**************************************************************************
    // Overridden methods (Fragment)
    //**************************************************************************
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof RealMapCalibrationController)
            controller = (RealMapCalibrationController) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.v3_fragment_real_map_calibration_failed, container, false);

        nextButton = view.findViewById(R.id.next_button);
        backButton = view.findViewById(R.id.back_button);
        errorLabel = view.findViewById(R.id.error_label);
        retryButton = view.findViewById(R.id.retry_button);

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Set delegates.
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        // Get error message.
        String msg = null;
        if (controller != null)
            msg = controller.getErrorMessage();

        // TextUtils.isEmpty covers both null and "". A missing controller or an empty message
        // leaves the layout's own text in the label.
        if (!TextUtils.isEmpty(msg))
            errorLabel.setText(msg);
    }

    //**************************************************************************
    // Overridden methods (View.OnClickListener)
    //**************************************************************************
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        switch (id)
        {
            // Back sends BACK with no extra values, the same event the done screen sends.
            case R.id.back_button:
            {
                if (controller != null)
                {
                    Bundle bundle = RealMapCalibrationController.Events.make(RealMapCalibrationController.Events.BACK);
                    controller.handleEvent(bundle);
                }
            }
            break;

            // Next sends WIZARD_END with no values.
            case R.id.next_button:
            {
                if (controller != null)
                {
                    Bundle bundle = RealMapCalibrationController.Events.make(RealMapCalibrationController.Events.WIZARD_END);
                    controller.handleEvent(bundle);
                }
            }
            break;

            // Retry sends WIZARD_RETRY with no extra values. Nothing is reset in this fragment;
            // what happens next is up to the controller.
            case R.id.retry_button:
            {
                if (controller != null)
                {
                    Bundle bundle = RealMapCalibrationController.Events.make(RealMapCalibrationController.Events.WIZARD_RETRY);
                    controller.handleEvent(bundle);
                }
            }
            break;
        }
    }
}
