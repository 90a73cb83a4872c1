/*
 * Shows the P1, P2 and P3 values from the controller in editable fields. Next sends the edited
 * values as PARAM_SAVE_REQUESTED followed by PHASE_END, and Back sends BACK. The controller is the
 * attaching context when it implements RealMapCalibrationController. Without one, the fields keep
 * their layout contents and both buttons do nothing. When the controller reports two stages, the
 * P3 row is hidden, the first two labels show the pa and pb strings, and P3 is neither read nor
 * validated.
 */
package com.torritix.myetraining.v3.realcalibration;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

import java.util.Locale;

public class RealMapCalibrationDoneFragment extends Fragment implements View.OnClickListener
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
    private TextView p1Label;
    private TextView p2Label;
    private View p3Container;
    private EditText p1Input;
    private EditText p2Input;
    private EditText p3Input;

    //**************************************************************************
    // Fragment methods
    //**************************************************************************
    public static RealMapCalibrationDoneFragment newInstance()
    {
        Bundle args = new Bundle();
        RealMapCalibrationDoneFragment fragment = new RealMapCalibrationDoneFragment();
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
        View view = inflater.inflate(R.layout.v3_fragment_real_map_calibration_done, container, false);

        p3Container = view.findViewById(R.id.p3_container);

        p1Label = view.findViewById(R.id.p1_label);
        p2Label = view.findViewById(R.id.p2_label);
        nextButton = view.findViewById(R.id.next_button);
        backButton = view.findViewById(R.id.back_button);

        p1Input = view.findViewById(R.id.p1_input);
        p2Input = view.findViewById(R.id.p2_input);
        p3Input = view.findViewById(R.id.p3_input);

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Set delegates.
        nextButton.setOnClickListener(this);
        // Listeners and field values are applied in onStart, so they are set again each time the
        // fragment starts. Values typed earlier are overwritten with the controller's values
        // whenever onStart runs again.
        backButton.setOnClickListener(this);

        // Configure controls.
        int numberOfPhases = controller != null ? controller.getNumberOfStages() : 0;
        // Any stage count other than 2, including the 0 used when there is no controller, keeps
        // all three fields with their layout labels.
        if (numberOfPhases == 2)
        {
            p3Container.setVisibility(View.GONE);
            p1Label.setText(getString(R.string.pa));
            p2Label.setText(getString(R.string.pb));
        }

        // Set text.
        if (controller != null)
        {
            int p1 = controller.getP1();
            int p2 = controller.getP2();
            int p3 = controller.getP3();

            p1Input.setText(String.format(Locale.getDefault(), "%d", p1));
            p2Input.setText(String.format(Locale.getDefault(), "%d", p2));
            p3Input.setText(String.format(Locale.getDefault(), "%d", p3));
        }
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
            case R.id.back_button:
            {
                if (controller != null)
                {
                    Bundle bundle = RealMapCalibrationController.Events.make(RealMapCalibrationController.Events.BACK);
                    controller.handleEvent(bundle);
                }
            }
            break;

            case R.id.next_button:
            {
                if (controller != null)
                {
                    // Both retrieve calls run before the validity check, so a click with both
                    // fields invalid raises two toasts.
                    int p1 = retrieveP1();
                    int p2 = retrieveP2();
                    int p3 = controller.getNumberOfStages() == 2 ? 0 : retrieveP3();

                    // All three values must be non-negative for the save event to be sent. In
                    // two-stage mode P3 is never measured, so the hidden field is not checked and
                    // P3 is sent as 0, the value RealMap reports for two-point trainers.
                    if (p1 >= 0 && p2 >= 0 && p3 >= 0)
                    {
                        Bundle bundle = RealMapCalibrationController.Events.make(RealMapCalibrationController.Events.PARAM_SAVE_REQUESTED);
                        bundle.putInt(RealMapCalibrationController.Keys.VALUE0, p1);
                        bundle.putInt(RealMapCalibrationController.Keys.VALUE1, p2);
                        bundle.putInt(RealMapCalibrationController.Keys.VALUE2, p3);
                        controller.handleEvent(bundle);

                        // PHASE_END follows the save request. It is not sent when a value was
                        // invalid, so the edits stay on screen for correction.
                        bundle = RealMapCalibrationController.Events.make(RealMapCalibrationController.Events.PHASE_END);
                        controller.handleEvent(bundle);
                    }
                }
            }
            break;
        }
    }

    /**
     * Returns -1 when the text is empty, is not an integer or is outside the int range. A negative
     * number that was typed is returned as it is. In both cases a toast names the field. For
     * example, "" fails parseInt and gives -1, and "-5" parses to -5; the caller rejects both.
     */
    int retrieveP1()
    {
        String s = p1Input.getText().toString();
        int p1 = -1;

        try
        {
            p1 = Integer.parseInt(s);
        }
        catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }

        if (p1 < 0)
        {
            // getString throws when the fragment is not attached. That exception is swallowed so
            // the value still reaches the caller.
            try
            {
                String name = getString(R.string.p1);
                s = getString(R.string.message_invalid_field, name);
                Context context = getContext();
                Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
            }
            catch (Exception ignore) {}
        }

        return p1;
    }

    /**
     * Same parsing and toast rule as retrieveP1, naming P2 in the message.
     */
    int retrieveP2()
    {
        String s = p2Input.getText().toString();
        int p2 = -1;

        try
        {
            p2 = Integer.parseInt(s);
        }
        catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }

        if (p2 < 0)
        {
            try
            {
                String name = getString(R.string.p2);
                s = getString(R.string.message_invalid_field, name);
                Context context = getContext();
                Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
            }
            catch (Exception ignore) {}
        }

        return p2;
    }

    /**
     * Same rule as retrieveP1, naming P3. It is called only when the stage count is not 2.
     */
    int retrieveP3()
    {
        String s = p3Input.getText().toString();
        int p3 = -1;

        try
        {
            p3 = Integer.parseInt(s);
        }
        catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }

        if (p3 < 0)
        {
            try
            {
                String name = getString(R.string.p3);
                s = getString(R.string.message_invalid_field, name);
                Context context = getContext();
                Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
            }
            catch (Exception ignore) {}
        }
        return p3;
    }
}
