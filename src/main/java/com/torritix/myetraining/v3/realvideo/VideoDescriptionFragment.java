/*
 * Shows a text description as a panel that adds and removes itself in a host container under one
 * fixed tag. newInstance puts the text in the arguments and onCreateView shows it; show and hide
 * run the fragment transactions, and getInstance finds the tagged fragment again. The close button
 * and the overlay area only tell a Delegate, either the parent fragment or the activity; the panel
 * does not remove itself.
 */
package com.torritix.myetraining.v3.realvideo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;

public class VideoDescriptionFragment extends Fragment implements View.OnClickListener {

    /**
     * Builds the argument and tag keys so they are tied to this class.
     */
    private static KeyCreator KEY_CREATOR = KeyCreator.forClass(VideoDescriptionFragment.class);

    public static class Arguments {
        public static final String DESCRIPTION = KEY_CREATOR.argument("DESCRIPTION");

        private Arguments() {
        }
    }

    public static class Tags {
        /**
         * Tag used by show, hide and getInstance; a second panel added with it would make tag
         * lookups ambiguous.
         */
        public static final String MY_TAG = KEY_CREATOR.tag("VIDEO_DESCRIPTION");

        private Tags() {
        }
    }

    private TextView descriptionView;
    private View closeButton, overlaySpace;

    /**
     * Told when the user asks to close the panel; the implementer chooses whether to call hide.
     */
    public interface Delegate {
        void onDescriptionClosePressed();
    }

    /**
     * Empty public constructor, needed by the framework when it recreates the fragment.
     */
    public VideoDescriptionFragment() {
    }

    public static VideoDescriptionFragment newInstance(String description) {

        Bundle args = new Bundle();
        args.putString(Arguments.DESCRIPTION, description);

        VideoDescriptionFragment fragment = new VideoDescriptionFragment();
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Returns the fragment with this class's tag only when it really is a
     * VideoDescriptionFragment; otherwise it returns null.
     */
    public static VideoDescriptionFragment getInstance(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(Tags.MY_TAG);
        if (fragment instanceof VideoDescriptionFragment) {
            return (VideoDescriptionFragment) fragment;
        } else {
            return null;
        }
    }

    /**
     * fromInput picks a slide from the right, otherwise from the bottom; the same choice in hide
     * should match the entry direction.
     */
    public void show(int containerViewId, boolean fromInput, FragmentManager fragmentManager) {
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            if (fromInput) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
            } else {
                transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            }

            transaction.add(containerViewId, this, Tags.MY_TAG);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hide(boolean fromInput, FragmentManager fragmentManager) {
        try {

            // It removes whatever fragment carries the tag, which need not be this instance; with
            // no such fragment it does nothing.
            Fragment fragment = fragmentManager.findFragmentByTag(Tags.MY_TAG);

            if (fragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                if (fromInput) {
                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
                } else {
                    transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                }

                transaction.remove(fragment);
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_fragment_video_description, container, false);

        descriptionView = (TextView) view.findViewById(R.id.description);
        closeButton = view.findViewById(R.id.close_description_button);
        overlaySpace = view.findViewById(R.id.description_overlay_space);

        Bundle args = getArguments();
        // Without arguments the text view keeps its layout default.
        if (args != null) {
            String name = args.getString(Arguments.DESCRIPTION);
            this.descriptionView.setText(name);
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both the close button and the blank overlay area count as a close request.
        closeButton.setOnClickListener(this);
        overlaySpace.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_description_button:
            case R.id.description_overlay_space:
                Delegate delegate = getDelegate();
                if (delegate != null) {
                    delegate.onDescriptionClosePressed();
                }
                break;
        }
    }

    /**
     * The parent fragment is checked after the activity and so wins when both implement Delegate;
     * it returns null when neither does.
     */
    private Delegate getDelegate() {

        FragmentActivity activity = getActivity();

        Delegate d = null;

        if (activity instanceof Delegate) {
            d = (Delegate) activity;
        }

        Fragment parent = getParentFragment();
        if (parent instanceof Delegate) {
            d = (Delegate) parent;
        }

        return d;
    }
}
