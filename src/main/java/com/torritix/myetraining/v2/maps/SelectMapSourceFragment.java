/*
 * Slides in a sheet that lets the user choose between importing a map and creating a new one,
 * passes the choice to the host, then removes itself. The static show and hide add and remove the
 * fragment under one fixed tag, so hide can find whichever instance show added. The private hide
 * gets the activity's fragment manager for the clicks. The host is stored in onAttach only if it
 * implements MapDialogFactory.CreateMapDialogCallbacks; without it, the buttons only close the
 * sheet.
 */
package com.torritix.myetraining.v2.maps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.dialog.MapDialogFactory;

public class SelectMapSourceFragment extends Fragment implements View.OnClickListener {
    private static KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectMapSourceFragment.class);

    private View importMapButton;
    private View createMapButton;
    private View cancelButton;

    private MapDialogFactory.CreateMapDialogCallbacks delegate;

    public static SelectMapSourceFragment newInstance() {
        Bundle args = new Bundle();
        SelectMapSourceFragment fragment = new SelectMapSourceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds a new instance into containerId with the slide animations. If the transaction fails,
     * for example by committing after the activity saved its state, the exception is printed and
     * the sheet does not appear.
     */
    public static void show(int containerId, FragmentManager fm) {
        SelectMapSourceFragment fragment = newInstance();

        try {
            FragmentTransaction trans = fm.beginTransaction();
            trans.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
            trans.add(containerId, fragment, Tags.OWN);
            trans.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no fragment carries the tag, so repeated calls or calls before show have
     * no effect.
     */
    public static void hide(FragmentManager fm) {
        Fragment fragment = fm.findFragmentByTag(Tags.OWN);
        if (fragment != null) {
            try {
                FragmentTransaction trans = fm.beginTransaction();
                trans.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
                trans.remove(fragment);
                trans.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MapDialogFactory.CreateMapDialogCallbacks) {
            this.delegate = (MapDialogFactory.CreateMapDialogCallbacks) context;
        }
    }

    /**
     * Once the fragment is detached, getActivity returns null and the sheet is left alone.
     */
    private void hide() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            if (fm != null) {
                hide(fm);
            }
        }
    }

    private final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectMapSourceFragment.this.hide();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v3_fragment_select_map_source, container, false);
        importMapButton = view.findViewById(R.id.import_map_button);
        createMapButton = view.findViewById(R.id.create_map_button);
        cancelButton = view.findViewById(R.id.cancel_button);
        // Taps on the backdrop and on the scroll content both close the sheet without telling the
        // host.
        view.setOnClickListener(dismissListener);
        View child = view.findViewById(R.id.help_scrollview_child);
        child.setOnClickListener(dismissListener);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        importMapButton.setOnClickListener(this);
        createMapButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both choices call the delegate before closing, so the host receives the choice while the
        // sheet is still attached.
        switch (v.getId()) {
            case R.id.import_map_button:
                if (delegate != null) {
                    delegate.onImportMapSelected();
                }
                hide();
                break;
            case R.id.create_map_button:
                if (delegate != null) {
                    delegate.onCreateNewMapSelected();
                }
                hide();
                break;
            case R.id.cancel_button:
                hide();
                break;
        }
    }

    private static class Tags {
        /**
         * Fixed tag shared by show and hide to find the added fragment.
         */
        public static final String OWN = KEY_CREATOR.tag("OWN");
    }
}
