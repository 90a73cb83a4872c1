/*
 * Second step of the wizard. It embeds a ConfigurableCustomDisplayFragment for the chosen template
 * as a child fragment tagged CONTENT, and pushes the controller's field selections into it.
 * newInstance puts the template index in the arguments. onActivityCreated builds the child from
 * that index plus the controller's Parameters and commits it into inner_container. Each onResume
 * reapplies every entry from getSelectedFieldTypes. Back sends BACK and Save sends
 * WIZARD_FINISHED, neither with extra data.
 */
package com.torritix.myetraining.v3.customdisplay.wizard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v3.customdisplay.ConfigurableCustomDisplayFragment;

public class CustomDisplayWizardStep2Fragment extends Fragment implements View.OnClickListener {

    public static CustomDisplayWizardStep2Fragment newInstance(int templateIndex) {
        Bundle args = new Bundle();
        args.putInt(CustomDisplayWizardStep2Fragment.Arguments.TEMPLATE_INDEX, templateIndex);
        CustomDisplayWizardStep2Fragment fragment = new CustomDisplayWizardStep2Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    private View backButton;
    private View saveButton;
    private CustomDisplayWizardController container;

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(CustomDisplayWizardStep2Fragment.class);

    private static class Arguments {

        public static final String TEMPLATE_INDEX = KEY_CREATOR.argument("TEMPLATE_INDEX");
    }

    private static class Tags {

        public static final String CONTENT = KEY_CREATOR.tag("CONTENT");
    }


    public CustomDisplayWizardStep2Fragment() {
        // Required empty public constructor
    }


    /**
     * Returns 0 when the child fragment is absent or is not a ConfigurableCustomDisplayFragment.
     */
    public int getFieldCount() {
        ConfigurableCustomDisplayFragment fragment = getContent(ConfigurableCustomDisplayFragment.class);
        if (fragment != null) {
            return fragment.getFieldCount();
        }
        return 0;
    }

    /**
     * isInstance is false for null, so this returns null both when no fragment has the tag and
     * when the tagged fragment has another class.
     */
    private <T> T getContent(Class<T> clazz) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(Tags.CONTENT);
        if (clazz.isInstance(fragment)) {
            return clazz.cast(fragment);
        }
        return null;
    }

    /**
     * Does nothing when there is no child fragment, so the field setting is dropped.
     */
    private void configureField(int index, int fieldType) {
        ConfigurableCustomDisplayFragment fragment = getContent(ConfigurableCustomDisplayFragment.class);
        if (fragment != null) {
            fragment.configureField(index, fieldType);
        }
    }

    /* --------- Lifecycle --------- */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CustomDisplayWizardController) {
            container = (CustomDisplayWizardController) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (container != null) {
            // All stored selections are reapplied on every resume, so the child shows the latest
            // choices each time this step becomes visible again.
            for (CustomDisplayWizardController.Step2SettingsData item : container.getSelectedFieldTypes()) {
                configureField(item.getIndex(), item.getFieldType());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_custom_display_wizard_step_2, container, false);
        backButton = view.findViewById(R.id.back_button);
        saveButton = view.findViewById(R.id.save_button);
        // Save gets focus first, so hardware or remote navigation starts on it.
        saveButton.requestFocus();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This expects the fragment to have been made through newInstance; a missing key reads as
        // 0.
        int templateIndex = getArguments().getInt(Arguments.TEMPLATE_INDEX);
        // Without a controller the child is built with null Parameters.
        Parameters params = container != null ? container.getParameters() : null;
        ConfigurableCustomDisplayFragment fragment = ConfigurableCustomDisplayFragment.Factory.INSTANCE.newInstance(templateIndex, params);
        // If the commit throws, for example after the activity state was saved, the exception is
        // printed and no child is added. getContent then returns null, and getFieldCount gives 0.
        try {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.inner_container, fragment, Tags.CONTENT)
                    .commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    /* --------- Interactions --------- */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                if (container != null) {
                    Bundle event = CustomDisplayWizardController.Events.make(CustomDisplayWizardController.Events.BACK);
                    container.handleEvent(event);
                }
                break;
            case R.id.save_button:
                if (container != null) {
                    Bundle event = CustomDisplayWizardController.Events.make(CustomDisplayWizardController.Events.WIZARD_FINISHED);
                    container.handleEvent(event);
                }
                break;
        }
    }
}
