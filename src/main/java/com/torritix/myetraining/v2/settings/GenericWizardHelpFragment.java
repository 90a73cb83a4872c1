/*
 * Shows one wizard help page whose image and text come from resource ids passed to newInstance,
 * and turns its three buttons into events for the hosting SettingsController. Back and Cancel both
 * send BACK, while Confirm sends TRAINER_WIZARD_WELL_DONE. When the host does not implement
 * SettingsController, every button does nothing.
 */
package com.torritix.myetraining.v2.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;

public class GenericWizardHelpFragment extends Fragment implements View.OnClickListener {

    private static class Arguments {
        public static final String IMAGE_RES_ID = KEY_CREATOR.key("IMAGE_RES_ID");
        public static final String TEXT_RES_ID = KEY_CREATOR.key("TEXT_RES_ID");
    }

    /**
     * Read by the Arguments holder, which is initialised only on first use, after this field is
     * already set.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(GenericWizardHelpFragment.class);

    private SettingsController container;

    // Widgets
    private View backButton;
    private View nextButton;
    private View cancelButton;
    private ImageView imageView;
    private TextView textView;

    /**
     * Both ids are stored in the arguments so the page can be rebuilt after recreation. Pass 0 as
     * textResId for a page with no text.
     */
    public static GenericWizardHelpFragment newInstance(int imageResId, int textResId) {
        Bundle args = new Bundle();
        args.putInt(Arguments.IMAGE_RES_ID, imageResId);
        args.putInt(Arguments.TEXT_RES_ID, textResId);
        GenericWizardHelpFragment fragment = new GenericWizardHelpFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsController) {
            this.container = (SettingsController) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_rtm_help, container, false);
        backButton = view.findViewById(R.id.back_button);
        nextButton = view.findViewById(R.id.confirm_button);
        cancelButton = view.findViewById(R.id.cancel_button);
        imageView = (ImageView) view.findViewById(R.id.image);
        textView = (TextView) view.findViewById(R.id.text);

        int imageResId = getArguments().getInt(Arguments.IMAGE_RES_ID);
        imageView.setImageResource(imageResId);

        int textResId = getArguments().getInt(Arguments.TEXT_RES_ID);
        // A zero text id means no text, so the view is cleared and shows nothing from the layout.
        if (textResId != 0) {
            textView.setText(textResId);
        } else {
            textView.setText("");
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached in onStart, after onCreateView has found the buttons.
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back and Cancel share one branch, so both leave the page with the same BACK event.
            case R.id.back_button:
            case R.id.cancel_button:
                if (container != null) {
                    Bundle event = SettingsController.Events.make(SettingsController.Events.BACK);
                    container.handleEvent(event);
                }
                break;
            case R.id.confirm_button:
                if (container != null) {
                    // Confirm reports TRAINER_WIZARD_WELL_DONE; the host decides which screen
                    // follows.
                    Bundle event = SettingsController.Events.make(SettingsController.Events.TRAINER_WIZARD_WELL_DONE);
                    container.handleEvent(event);
                }
                break;
        }
    }
}
