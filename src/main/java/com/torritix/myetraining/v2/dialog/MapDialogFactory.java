/*
 * Builds the dialog fragments for the map workflow: choosing a map source, filling in a new map,
 * picking a KML file from a list, confirming or editing map data, and confirming deletion of a
 * waypoint. Each fragment keeps its input in its arguments Bundle and reads it back when a button
 * is clicked. Results go to a host found by getDialogCallbacks, which tries the parent fragment
 * and then the activity. If neither host implements the interface, clicks are silently dropped.
 * Each onStart restyles the buttons through customizeButtons once the dialog has been shown.
 */
package com.torritix.myetraining.v2.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.DriveFile;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.v2.gui.FontCache;

import java.util.ArrayList;
import java.util.List;

/**创建地图相关对话框的工厂*/
public enum MapDialogFactory {

    /**
     * The single enum constant makes the factory a process-wide singleton, and it holds no state
     * of its own.
     */
    INSTANCE;

    /**
     * The host of the map dialogs implements this, either the parent fragment or the activity, and
     * each callback is looked up again at the moment it fires.
     */
    public interface CreateMapDialogCallbacks {
        void onCreateNewMapSelected();  //选择创建新的地图，则这个回调被触发

        void onImportMapSelected(); //选择导入地图，则这个回调被触发

        void onKmlSelected(DriveFile driveFile);   //选择了KML文件后，这个回调被触发

        void onNewMapDataInserted(String name, String originName, String startName);   //新建地图对话框中填写完信息并确认后，这个回调被触发

        void onMapDataConfirmed(long id, String name, String originName, String startName, boolean mapChanged); // 地图信息确认对话框关闭时的回调，mapChanged表示是否点击了确定
    }

    /**
     * Returns the same constant as INSTANCE, for callers that prefer a method call.
     */
    public static MapDialogFactory getInstance() {
        return INSTANCE;
    }

    public DialogFragment newSelectMapSourceDialog() {
        return SelectMapSourceDialogFragment.newInstance();
    }


    public DialogFragment newCreateMapDialog() {
        return CreateMapDialogFragment.newInstance();
    }

    /**
     * Creates a dialog capable of notifying {@link CreateMapDialogCallbacks}.
     *
     * @param kmlFiles the kml files to select from
     */
    public DialogFragment newSelectKmlDialogFragment(ArrayList<DriveFile> kmlFiles) { // 选择KML文件
        // The list goes into the fragment's arguments as a parcelable list, so each DriveFile must
        // be Parcelable and is restored with the fragment.
        return SelectKmlDialogFragment.newInstance(kmlFiles);
    }


    /**
     * The three names prefill the form, and the id is passed back unchanged in onMapDataConfirmed
     * on either button.
     */
    public DialogFragment newConfirmMapDialog(long id, String name, String originName, String startName) {
        return ConfirmMapDataDialogFragment.newInstance(id, name, originName, startName);
    }


    /**
     * The host of the delete dialog implements this to receive the id that was given to
     * newDeleteWaypointDialog.
     */
    public interface WaypointDeletedCallbacks {
        void onWaypointDeleted(int id);
    }


    public DialogFragment newDeleteWaypointDialog(int id) {
        return DeleteWaypointDialogFragment.newIntance(id);
    }


    public static class DeleteWaypointDialogFragment extends DialogFragment {
        /**
         * Builds the argument key name for this fragment from its class through KeyCreator.
         */
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(DeleteWaypointDialogFragment.class);

        private static class Arguments {
            static final String INDEX = KEY_CREATOR.argument("INDEX");
        }


        public static DeleteWaypointDialogFragment newIntance(int id) {
            final Bundle args = new Bundle();
            // The id is stored in the arguments rather than a field, so it is still there after
            // the fragment is recreated and is read only when OK is pressed.
            args.putInt(Arguments.INDEX, id);

            DeleteWaypointDialogFragment dialogFragment = new DeleteWaypointDialogFragment();
            dialogFragment.setArguments(args);

            return dialogFragment;
        }

        /**
         * Both buttons share this listener, and only the positive button triggers the callback.
         * Cancel does nothing here, and AlertDialog closes the dialog after either listener
         * returns.
         */
        private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == Dialog.BUTTON_POSITIVE) {
                    // The callback is resolved at click time instead of being cached, so a host
                    // recreated after a configuration change is still found.
                    WaypointDeletedCallbacks callbacks = getDialogCallbacks(DeleteWaypointDialogFragment.this,
                            WaypointDeletedCallbacks.class);
                    if (callbacks != null) {
                        final Bundle args = getArguments();
                        final int id = args.getInt(Arguments.INDEX);
                        callbacks.onWaypointDeleted(id);
                    }
                }
            }
        };


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.button_delete);
            builder.setMessage(R.string.message_waypoint_delete_question);

            builder.setPositiveButton(R.string.button_ok, clickListener);
            builder.setNegativeButton(R.string.button_cancel, clickListener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            // The buttons exist only after super.onStart has shown the dialog, so customizing must
            // come after that call.
            AlertDialog alertDialog = (AlertDialog) getDialog();
            FragmentActivity activity = getActivity();
            customizeButtons(alertDialog, activity);
        }
    }


    /**
     * A form with name, origin and destination fields, where all three are required before the
     * host is told about the new map.
     */
    public static class CreateMapDialogFragment extends DialogFragment {

        /**
         * These fields are assigned in onCreateDialog and read by the click handler added in
         * onStart, which relies on that call order.
         */
        private EditText mapNameInput;
        private EditText mapFromInput;
        private EditText mapToInput;

        static CreateMapDialogFragment newInstance() {
            return new CreateMapDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.button_create_new_course);

            View fragmentView = View.inflate(getActivity(), R.layout.fragment_create_map_dialog, null);
            mapNameInput = (EditText) fragmentView.findViewById(R.id.map_name_input);
            mapFromInput = (EditText) fragmentView.findViewById(R.id.map_from_input);
            mapToInput = (EditText) fragmentView.findViewById(R.id.map_to_input);

            // A null listener is passed here and the real handler is attached in onStart. That
            // replaces AlertDialog's automatic dismiss, so the dialog stays open when validation
            // fails.
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.button_cancel, null);

            builder.setView(fragmentView);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();


            final AlertDialog dialog = (AlertDialog) getDialog();
            // getButton returns the shown button only after super.onStart has run.
            final Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mapName = mapNameInput.getText().toString();
                    String mapFrom = mapFromInput.getText().toString();
                    String mapTo = mapToInput.getText().toString();

                    // Example: name "Loop", origin "" and destination "Park" show the
                    // missing-fields toast and leave the dialog open with the typed text intact.
                    if (TextUtils.isEmpty(mapName) || TextUtils.isEmpty(mapFrom) || TextUtils.isEmpty(mapTo)) {
                        Toast.makeText(getActivity(), R.string.message_missing_fields, Toast.LENGTH_LONG).show();
                    } else {
                        // If no host implements CreateMapDialogCallbacks, the entered data is
                        // dropped but the dialog still closes.
                        final CreateMapDialogCallbacks callbacks = getDialogCallbacks(CreateMapDialogFragment.this,
                                CreateMapDialogCallbacks.class);
                        if (callbacks != null) {
                            callbacks.onNewMapDataInserted(mapName, mapFrom, mapTo);
                        }
                        dialog.dismiss();
                    }
                }
            });

            // This is the same dialog fetched again, now styled after the custom click handler is
            // in place.
            AlertDialog alertDialog = (AlertDialog) getDialog();
            FragmentActivity activity = getActivity();
            customizeButtons(alertDialog, activity);
        }
    }

    /**
     * Offers the entries of R.array.map_input_sources as a plain list, where position 0 means
     * create and position 1 means import.
     */
    public static class SelectMapSourceDialogFragment extends DialogFragment {

        /**
         * The cancel button needs no action here, because AlertDialog dismisses the dialog by
         * itself after the click.
         */
        private final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };


        private final DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() { // 选择创建地图窗口的监听事件

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final CreateMapDialogCallbacks callbacks = getDialogCallbacks(
                        SelectMapSourceDialogFragment.this, CreateMapDialogCallbacks.class);
                if (callbacks != null) {
                    // which is the tapped row's position in the string array, so the array's order
                    // must match these cases. Any position beyond 1 is ignored, and tapping a row
                    // in a setItems list closes the dialog.
                    switch (which) {
                        case 0:
                            // Create new map
                            callbacks.onCreateNewMapSelected();   // 创建新地图
                            break;
                        case 1:
                            // Import map
                            callbacks.onImportMapSelected();   // 导入地图
                            break;
                    }
                }
            }
        };

        static SelectMapSourceDialogFragment newInstance() {
            return new SelectMapSourceDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // The displayed labels come entirely from resources, and this code maps them only by
            // position.
            String[] items = getResources().getStringArray(R.array.map_input_sources);
            builder.setItems(items, itemListener);
            builder.setNegativeButton(R.string.button_cancel, clickListener);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            AlertDialog alertDialog = (AlertDialog) getDialog();
            FragmentActivity activity = getActivity();
            customizeButtons(alertDialog, activity);
        }

    }

    public static class ConfirmMapDataDialogFragment extends DialogFragment {
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(CreateMapDialogFragment.class);

        private EditText mapNameInput;
        private EditText mapFromInput;
        private EditText mapToInput;

        private static class Arguments {
            final static String MAP_ID = KEY_CREATOR.argument("MAP_ID");
            final static String MAP_FROM_NAME = KEY_CREATOR.argument("MAP_FROM_NAME");
            final static String MAP_TO_NAME = KEY_CREATOR.argument("MAP_TO_NAME");
            final static String MAP_NAME = KEY_CREATOR.argument("MAP_NAME");
        }

        /**
         * All four keys are always put, even when a name is null, so the containsKey checks in
         * onCreateDialog pass for any instance built here.
         */
        static ConfirmMapDataDialogFragment newInstance(long id, String name, String originName, String startName) {
            Bundle args = new Bundle();

            args.putLong(Arguments.MAP_ID, id);
            args.putString(Arguments.MAP_NAME, name);
            args.putString(Arguments.MAP_FROM_NAME, originName);
            args.putString(Arguments.MAP_TO_NAME, startName);

            ConfirmMapDataDialogFragment frag = new ConfirmMapDataDialogFragment();
            frag.setArguments(args);

            return frag;
        }

        /**
         * Both buttons leave through this method. mapChanged is true only on a valid OK, and
         * cancel sends the id with three null names.
         */
        private void notifyExplicitDismissal(long id, String name, String originName, String startName, boolean mapChanged) {
            final CreateMapDialogCallbacks callbacks = getDialogCallbacks(this, CreateMapDialogCallbacks.class);
            if (callbacks != null) {
                callbacks.onMapDataConfirmed(id, name, originName, startName, mapChanged);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.button_create_new_course);

            // Pass null as the parent view because its going in the dialog layout
            View fragmentView = View.inflate(getActivity(), R.layout.fragment_create_map_dialog, null);
            // These references are used later by the onStart click handler, so onCreateDialog must
            // run first, as DialogFragment ensures.
            mapNameInput = (EditText) fragmentView.findViewById(R.id.map_name_input);
            mapFromInput = (EditText) fragmentView.findViewById(R.id.map_from_input);
            mapToInput = (EditText) fragmentView.findViewById(R.id.map_to_input);

            Bundle arguments = getArguments();
                /*
                 * The confirm dialog needs to be passed its creation values, these values will be null in case of new
                 * map,
                 * otherwise they should already have some content
                 */
            if (arguments.containsKey(Arguments.MAP_NAME)) {
                mapNameInput.setText(arguments.getString(Arguments.MAP_NAME));
            }
            if (arguments.containsKey(Arguments.MAP_FROM_NAME)) {
                mapFromInput.setText(arguments.getString(Arguments.MAP_FROM_NAME));
            }
            if (arguments.containsKey(Arguments.MAP_TO_NAME)) {
                mapToInput.setText(arguments.getString(Arguments.MAP_TO_NAME));
            }

            // As in the create dialog, the positive listener is replaced in onStart so that
            // invalid input does not close the dialog.
            builder.setPositiveButton(R.string.button_ok, null);
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The id is read from the arguments at click time, so it survives recreation
                    // of the fragment.
                    final long id = getArguments().getLong(Arguments.MAP_ID);
                    notifyExplicitDismissal(id, null, null, null, false);
                }
            });

            builder.setView(fragmentView);

            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();

            final AlertDialog dialog = (AlertDialog) getDialog();
            // Overriding the button's own click listener suppresses the automatic dismiss, and the
            // dialog closes only through the explicit dismiss call below.
            final Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String mapName = mapNameInput.getText().toString();
                    String mapFrom = mapFromInput.getText().toString();
                    String mapTo = mapToInput.getText().toString();

                    // The check is the same as in the create form. Any empty field keeps the
                    // dialog open and sends nothing to the host.
                    if (TextUtils.isEmpty(mapName) || TextUtils.isEmpty(mapFrom) || TextUtils.isEmpty(mapTo)) {
                        Toast.makeText(getActivity(), R.string.message_missing_fields, Toast.LENGTH_LONG).show();
                    } else {
                        final long id = getArguments().getLong(Arguments.MAP_ID);
                        // The dialog is dismissed first, and then the host receives the stored id,
                        // the three trimmed-free strings as typed, and mapChanged set to true.
                        dialog.dismiss();
                        notifyExplicitDismissal(id, mapName, mapFrom, mapTo, true);
                    }
                }
            });

            AlertDialog alertDialog = (AlertDialog) getDialog();
            FragmentActivity activity = getActivity();
            customizeButtons(alertDialog, activity);
        }
    }


    /**
     * Dialog for selecting a KML file
     */
    public static class SelectKmlDialogFragment extends DialogFragment {
        /**
         * Builds both the argument key and the saved-state key for this fragment through
         * KeyCreator.
         */
        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(SelectKmlDialogFragment.class);

        private static class Arguments {
            final static String DRIVE_FILES = KEY_CREATOR.argument("DRIVE_FILE");
        }

        private static class Keys {
            /**
             * This key is kept apart from Arguments because it labels the saved selection stored
             * in StateFragment, not a creation argument.
             */
            final static String SELECTED_INDEX = KEY_CREATOR.key("SELECTED_INDEX");
        }

        /**
         * The value -1 means nothing is chosen. It leaves every row unchecked in
         * setSingleChoiceItems, and OK then does nothing until a row is tapped.
         */
        private int selectedIndex = -1;

        static SelectKmlDialogFragment newInstance(ArrayList<DriveFile> driveFiles) {
            SelectKmlDialogFragment frag = new SelectKmlDialogFragment();

            Bundle args = new Bundle();
            args.putParcelableArrayList(Arguments.DRIVE_FILES, driveFiles);
            frag.setArguments(args);

            return frag;
        }


        private final DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tapping a row in a single-choice list only records the position and does not
                // close the dialog, so the choice takes effect on OK.
                selectedIndex = which;
            }
        };


        private final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final CreateMapDialogCallbacks callbacks = getDialogCallbacks(SelectKmlDialogFragment.this,
                        CreateMapDialogCallbacks.class);
                // The list is read back from the arguments on each click, so it matches what
                // getFileNames displayed.
                final List<DriveFile> driveFiles = getArguments().getParcelableArrayList(Arguments.DRIVE_FILES);

                // With three files, an index of -1 sends nothing and an index of 2 sends the third
                // file. Cancel shares this listener and fails the BUTTON_POSITIVE test, and the
                // bounds check rejects any saved index outside the list.
                if (callbacks != null && which == Dialog.BUTTON_POSITIVE && selectedIndex >= 0
                        && selectedIndex < driveFiles.size()) {
                    callbacks.onKmlSelected(driveFiles.get(selectedIndex));
                }
            }
        };

        /**
         * Transforms arguments array of driveFiles to array of names
         *
         * @return the names of the drive files
         */
        private String[] getFileNames() {
            // Names are copied in list order, so a row's position equals its index in driveFiles,
            // which clickListener depends on.
            List<DriveFile> driveFiles = getArguments().getParcelableArrayList(Arguments.DRIVE_FILES);
            String[] array = new String[driveFiles.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = driveFiles.get(i).getName();
            }
            return array;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The selection is restored from StateFragment rather than from savedInstanceState,
            // matching where onSaveInstanceState writes it. Without it, a recreated dialog would
            // show no checked row.
            Bundle outState = StateFragment.getState(this);
            if (outState != null) {
                selectedIndex = outState.getInt(Keys.SELECTED_INDEX);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.kml_files);
            // The restored selectedIndex becomes the initially checked row, or no row when it is
            // -1.
            builder.setSingleChoiceItems(getFileNames(), selectedIndex, itemListener);
            builder.setPositiveButton(R.string.button_ok, clickListener);
            builder.setNegativeButton(R.string.button_cancel, clickListener);

            return builder.create();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The selected index is kept in StateFragment
            outState = new Bundle();
            outState.putInt(Keys.SELECTED_INDEX, selectedIndex);
            StateFragment.saveState(outState, this);
        }

        @Override
        public void onStart() {
            super.onStart();

            AlertDialog alertDialog = (AlertDialog) getDialog();
            FragmentActivity activity = getActivity();
            customizeButtons(alertDialog, activity);
        }
    }


    /**
     * A null parent fails isInstance, so the lookup falls through to the activity. The unchecked
     * casts cannot fail because each follows a matching isInstance check, and null is returned
     * when neither host matches, so every caller tests for null.
     */
    private static <T> T getDialogCallbacks(DialogFragment dialogFragment, Class<T> callbackClass) { // 先从父Fragment查找回调，再从Activity查找
        Fragment parent = dialogFragment.getParentFragment();
        if (callbackClass.isInstance(parent)) {
            return (T) parent;

        } else {
            FragmentActivity activity = dialogFragment.getActivity();
            if (callbackClass.isInstance(activity)) {
                return (T) activity;
            }

        }

        return null;
    }

    /**
     * Does nothing if either the dialog or the context is null. Otherwise each button that
     * getButton returns is given the OpenSans typeface and white text on a background: grey for
     * negative, red for positive and neutral.
     */
    private static void customizeButtons(AlertDialog alertDialog, Context context) { // 自定义对话框按钮的字体和样式
        if (alertDialog != null && context != null) {
            // The typeface is loaded once per call through FontCache and shared by all three
            // buttons.
            Typeface opensans = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", context);

            Button b = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
            if (b != null) {
                b.setTypeface(opensans);
                b.setTextColor(context.getResources().getColor(android.R.color.white));
                b.setBackgroundResource(R.drawable.v2_grey_button_bg);
            }
            b = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
            if (b != null) {
                b.setTypeface(opensans);
                b.setTextColor(context.getResources().getColor(android.R.color.white));
                b.setBackgroundResource(R.drawable.v2_red_button_bg);
            }

            b = alertDialog.getButton(Dialog.BUTTON_NEUTRAL);
            if (b != null) {
                b.setTypeface(opensans);
                b.setTextColor(context.getResources().getColor(android.R.color.white));
                b.setBackgroundResource(R.drawable.v2_red_button_bg);
            }
        }
    }
}
