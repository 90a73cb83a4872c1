/*
 * Shows one help page with an image and optional text taken from resource IDs passed to
 * newInstance. It reports the confirm button press to whichever parent fragment or activity
 * implements SerialHelpCallacks.
 */
package com.torritix.myetraining.v2.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;

public class SerialHelpFragment extends Fragment implements View.OnClickListener {

    private ImageView imageView;
    private TextView textView;
    private View nextButton;

    /**
     * The fragment must be created through this method: onCreateView reads both IDs from the
     * arguments and would fail if they were null.
     */
    public static SerialHelpFragment newInstance(@DrawableRes int imageId, @StringRes int textId) {
        Bundle bundle = new Bundle();
        bundle.putInt(Arguments.IMAGE_RES_ID, imageId);
        bundle.putInt(Arguments.TEXT_RES_ID, textId);
        SerialHelpFragment fragment = new SerialHelpFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_serial_help, container, false);
        nextButton = view.findViewById(R.id.confirm_button);
        imageView = view.findViewById(R.id.image);
        textView = view.findViewById(R.id.text);
        int resId = getArguments().getInt(Arguments.IMAGE_RES_ID);
        imageView.setImageResource(resId);
        resId = getArguments().getInt(Arguments.TEXT_RES_ID);
        // A text ID of 0 means no text, so the view is set to an empty string; the image ID gets
        // no such check.
        if (resId != 0) {
            textView.setText(resId);
        } else {
            textView.setText("");
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // There is no null check here, so the layout must contain confirm_button.
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.confirm_button) {
            SerialHelpCallacks callacks = getCallbacks();
            if (callacks != null) {
                callacks.onSerialHelpOkButtonPressed();
            }
        }
    }

    /**
     * Looks at the parent fragment first, then the activity, so a nesting fragment wins over the
     * activity. Returns null when neither implements the interface, and the click is then ignored.
     */
    SerialHelpCallacks getCallbacks() {
        Fragment fragment = getParentFragment();
        if (fragment instanceof SerialHelpCallacks) {
            return (SerialHelpCallacks) fragment;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof SerialHelpCallacks) {
            return (SerialHelpCallacks) activity;
        }
        return null;
    }

    public interface SerialHelpCallacks {
        void onSerialHelpOkButtonPressed();
    }

    /**
     * Keys for the argument Bundle, each built by KeyCreator for this class; newInstance writes
     * them and onCreateView reads them.
     */
    private static class Arguments {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SerialHelpFragment.class);

        public static final String IMAGE_RES_ID = KEY_CREATOR.key("IMAGE_RES_ID");
        public static final String TEXT_RES_ID = KEY_CREATOR.key("TEXT_RES_ID");
    }
}
