/*
 * Shows and edits the user's profile as one scrolling list, and hands each change to the hosting
 * activity when that activity implements SettingsController. An inner adapter rebuilds a fixed row
 * list from userData and the controller's Parameters, fills each row through getValue, and wires
 * text watchers and click handlers that write edits back into userData or open picker dialogs.
 * Dialog callbacks and the crop activity result update userData, Parameters or newPictureFile,
 * redraw the affected rows and send PROFILE_DIRTY. submit, reached from the button or from
 * forceSave, checks required fields and the tax code before sending SUBMIT_PROFILE_DATA. userData
 * and newPictureFile go into the saved state, so a recreated fragment resumes without reloading.
 */
package com.torritix.myetraining.v3.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.Country;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Province;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.TaxCodeUtils;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.dialog.HistoryDialogFactory;
import com.torritix.myetraining.v2.dialog.SettingsDialogFactory;
import com.torritix.myetraining.v2.settings.SettingsController;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implements the gender, country/province and date dialog callbacks, so dialogs shown through
 * getChildFragmentManager report their choice back here. Each callback edits the model, redraws
 * the affected row or the whole list, and marks the profile dirty.
 */
public class UnifiedSettingsProfileFragment extends Fragment implements SettingsDialogFactory.OnGenderSelectedCallbacks,
        SettingsDialogFactory.SelectCountryProviceDialogCallbacks,
        HistoryDialogFactory.SelectDateCallbacks {

    /**
     * Source of the saved-state keys in Keys and of the dialog tags in Tags.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(UnifiedSettingsGeneralFragment.class);

    /**
     * Set in onActivityCreated only when the host activity implements SettingsController. While it
     * is null, every event, Parameters lookup and country or province list is skipped, and
     * getValue falls back to its defaults.
     */
    private SettingsController controller;
    private Adapter adapter;
    private RecyclerView recycler;
    private DateFormat dateFormat;
    /**
     * Working copy of the user being edited. Text watchers and dialog callbacks write into it,
     * submit sends it, and onSaveInstanceState keeps it as a Parcelable. Most readers tolerate
     * null and then show the no_value placeholder.
     */
    private User userData;
    /**
     * Cropped picture not yet submitted. While it is non-null, the header row shows it instead of
     * the stored picture path. submit attaches it only if the file exists on disk.
     */
    private File newPictureFile;

    /**
     * Creates the fragment with an empty arguments bundle. No arguments are read back anywhere in
     * this class.
     */
    public static UnifiedSettingsProfileFragment newInstance() {
        Bundle args = new Bundle();
        UnifiedSettingsProfileFragment fragment = new UnifiedSettingsProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The arguments are the item ids of the rows these watchers serve. They must match the cases in
     * onTextFieldChanged, getValue and onBindViewHolder.
     */
    private final TextWatcher nameTextWatcher = new CustomTextWatcher(UnifiedSettings.ITEM_NAME);
    private final TextWatcher surnameTextWatcher = new CustomTextWatcher(UnifiedSettings.ITEM_SURNAME);
    private final TextWatcher taxCodeTextWatcher = new CustomTextWatcher(UnifiedSettings.ITEM_TAX_CODE);
    private final TextWatcher addressTextWatcher = new CustomTextWatcher(UnifiedSettings.ITEM_ADDRESS);
    private final TextWatcher cityTextWatcher = new CustomTextWatcher(UnifiedSettings.ITEM_CITY);
    private final TextWatcher zipCodeTextWatcher = new CustomTextWatcher(UnifiedSettings.ITEM_ZIP_CODE);

    /**
     * Rebuilds the row list and redraws every row. This is needed whenever the row set itself may
     * change, for example the tax code row, which exists only for country IT. Does nothing before
     * onCreateView has created the adapter.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.refresh();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the working copy with freshly loaded data, but takes the picture path and gender
     * from the controller's current user rather than from the argument. The argument is
     * dereferenced when such a user exists and again for the country code, so it is expected to be
     * non-null whenever a controller is attached.
     */
    public void refreshUserData(User userData) {
        this.userData = userData;
        if (controller != null) {
            User user = controller.getCurrentUser();
            if (user != null) {
                this.userData.setPicturePath(user.getPicturePath());
                this.userData.setGender(user.getGender());
            }
        }
        // Full rebuild rather than a single row update, because the country of the new data
        // decides whether the tax code row exists.
        if (adapter != null) {
            adapter.refresh();
            adapter.notifyDataSetChanged();
        }
        if (controller != null) {
            // Sends HIDE_PROGRESS to match the SHOW_PROGRESS that onActivityCreated sends before
            // asking for REFRESH_USER_DATA. It then reports the loaded country code through the
            // same COUNTRY_SELECTED event that onCountrySelected uses.
            Bundle bundle = SettingsController.Events.make(SettingsController.Events.HIDE_PROGRESS);
            controller.handleEvent(bundle);

            bundle = SettingsController.Events.make(SettingsController.Events.COUNTRY_SELECTED);
            bundle.putString(SettingsController.Keys.VALUE, this.userData.getCountryCode());
            controller.handleEvent(bundle);
        }
    }

    /**
     * Lets the host trigger the same checked save path as the submit button. Nothing is sent if
     * isComplete or isValid fails.
     */
    public void forceSave() {
        submit();
    }

    /**************************
     *
     *  Fragment
     *
     * ***********************/

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.v3_fragment_unified_settings_profile, container, false);

        recycler = layout.findViewById(R.id.recycler);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        // Stacking from the end anchors the list at its bottom. onActivityCreated scrolls back to
        // position 0 so the profile header is visible first.
        manager.setStackFromEnd(true);
        recycler.setLayoutManager(manager);

        // The adapter starts empty. Rows are only created when refresh runs, first in
        // onActivityCreated.
        adapter = new Adapter();
        recycler.setAdapter(adapter);

        View submitView = layout.findViewById(R.id.submit_button);
        // The fixed button outside the list goes through submit, and so through the same checks as
        // forceSave.
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        // With any other host, controller stays null, and every controller call in this class is
        // skipped.
        if (activity instanceof SettingsController) {
            controller = ((SettingsController) activity);
        }

        // Uses the device's locale-specific short date format for the birth date row.
        dateFormat = android.text.format.DateFormat.getDateFormat(getContext());

        // After recreation, the edited data and the pending picture come from the saved bundle, so
        // unsaved edits survive without a reload. On a first start the controller is asked to show
        // progress and reload the user data, and refreshUserData sends the matching HIDE_PROGRESS.
        if (savedInstanceState != null) {
            userData = savedInstanceState.getParcelable(Keys.USER);
            newPictureFile = (File) savedInstanceState.getSerializable(Keys.PICTURE_FILE);
        } else {
            if (controller != null) {
                Bundle bundle = SettingsController.Events.make(SettingsController.Events.SHOW_PROGRESS);
                controller.handleEvent(bundle);
                bundle = SettingsController.Events.make(SettingsController.Events.REFRESH_USER_DATA);
                controller.handleEvent(bundle);
            }
        }

        // Builds the rows now that the controller and any saved data are known; the first-access
        // titles and the tax code row depend on both. Scrolling to 0 undoes the stack-from-end
        // start position.
        if (adapter != null) {
            adapter.refresh();
            recycler.getLayoutManager().scrollToPosition(0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(Keys.USER, userData);
        // Saved next to the user, so an image that was cropped but not yet submitted survives
        // recreation.
        outState.putSerializable(Keys.PICTURE_FILE, newPictureFile);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the crop activity's result is handled here; every other request code is passed to
        // the superclass.
        switch (requestCode) {
            // result of the crop image activity
            case 203:
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                // On success, the cropped image is copied into the profile picture file from
                // Utils, and the header row, which refresh always puts at position 0, is redrawn.
                // On a crop error the pending picture is dropped, so the header falls back to the
                // stored picture. Any other result, such as a cancel, leaves an earlier pick
                // unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    newPictureFile = Utils.getInstance(getActivity()).getProfilePictureFile();
                    saveUriToFile(result.getUri(), newPictureFile);
                    if (adapter != null) {
                        adapter.notifyItemChanged(0);
                    }
                    setDirty();
                } else {
                    if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                        newPictureFile = null;
                        if (adapter != null) {
                            adapter.notifyItemChanged(0);
                        }
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**************************
     *
     *  OnGenderSelectedCallbacks
     *
     * ***********************/

    @Override
    public void onGenderSelected(@NonNull String gender) {
        // Only the gender row is redrawn. getPositionOfItem returns -1 when the row list has not
        // been built, and the notify is then skipped.
        if (userData != null) {
            userData.setGender(gender);
        }
        if (adapter != null) {
            int itemPosition = adapter.getPositionOfItem(UnifiedSettings.ITEM_GENDER);
            if (itemPosition >= 0) {
                adapter.notifyItemChanged(itemPosition);
            }
        }
        setDirty();
    }

    /**************************
     *
     *  SelectCountryProviceDialogCallbacks
     *
     * ***********************/

    @Override
    public void onCountrySelected(Country country) {
        // A null country is ignored entirely, including the dirty flag. Otherwise the code is
        // stored, the country row is redrawn, and the controller is told through COUNTRY_SELECTED.
        if (country != null) {
            String code = country.getCode();
            if (userData != null) {
                userData.setCountryCode(code);
            }
            if (adapter != null) {
                int itemPosition = adapter.getPositionOfItem(UnifiedSettings.ITEM_COUNTRY);
                if (itemPosition >= 0) {
                    adapter.notifyItemChanged(itemPosition);
                }
            }
            if (controller != null) {
                Bundle bundle = SettingsController.Events.make(SettingsController.Events.COUNTRY_SELECTED);
                bundle.putString(SettingsController.Keys.VALUE, code);
                controller.handleEvent(bundle);
            }
            setDirty();
        }
    }

    @Override
    public void onProvinceSelected(Province province) {
        // Stores the province code, not its name. getValue maps the code back to a name through
        // controller.getProvinces when the row is drawn.
        if (province != null) {
            String code = province.getCode();
            if (userData != null) {
                userData.setProvince(code);
            }
            if (adapter != null) {
                int itemPosition = adapter.getPositionOfItem(UnifiedSettings.ITEM_PROVINCE);
                if (itemPosition >= 0) {
                    adapter.notifyItemChanged(itemPosition);
                }
            }
            setDirty();
        }
    }

    /**************************
     *
     *  SelectDateCallbacks
     *
     * ***********************/

    @Override
    public void onDateSelected(Date date, int intent) {
        // An empty selection changes nothing. The intent argument is not read; onItemSelected
        // opens this dialog with 0.
        if (date == null) {
            return;
        }
        // The birth date is kept in the controller's Parameters, not in userData.
        Parameters parameters = getParameters();
        parameters.setBirthDate(date);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int birthYear = c.get(Calendar.YEAR);
        int birthMonth = c.get(Calendar.MONTH);
        int birthDay = c.get(Calendar.DAY_OF_MONTH);
        c.setTime(new Date());
        int currentYear = c.get(Calendar.YEAR);
        // Age counts whole years: one less while this year's birthday has not yet been reached. A
        // birth in the last month of one year, checked in the first month of the next year, gives 0.
        int age = currentYear - birthYear;
        // Example: born 15 June 1990 and checked on 10 March 2024 gives 2024 - 1990 = 34. The
        // current month index 2 is below June's 5, so age becomes 33. On 15 June 2024 neither test
        // holds, and age stays 34.
        if (c.get(Calendar.MONTH) < birthMonth
                || (c.get(Calendar.MONTH) == birthMonth && c.get(Calendar.DAY_OF_MONTH) < birthDay)) {
            age--;
        }
        parameters.setAge(age);
        // The whole list is redrawn, because the date row's text and, in first access, its title
        // colour may change with the new value.
        adapter.notifyDataSetChanged();
        if (controller != null) {
            // Passes the computed whole-year age on to the controller.
            Bundle bundle = SettingsController.Events.make(SettingsController.Events.UPDATE_AGE);
            bundle.putInt(SettingsController.Keys.VALUE, age);
            controller.handleEvent(bundle);
        }
        setDirty();
    }

    /**************************
     *
     *  Private methods
     *
     * ***********************/

    private Parameters getParameters() {
        // Returns the controller's Parameters, or null when no controller is attached.
        Parameters parameters = null;
        if (controller != null) {
            parameters = controller.getParameters();
        }
        return parameters;
    }

    /**
     * Returns the display text for a row id, starting from the no_value string, which is kept
     * whenever userData or the needed source is null. Most rows read userData directly. The birth
     * date comes from Parameters, and province and country are looked up by code in the
     * controller's lists. Ids not handled by the switch return no_value.
     */
    private String getValue(int item) {
        String value = getString(R.string.no_value);
        Parameters parameters = getParameters();
        switch (item) {
            case UnifiedSettings.ITEM_NAME:
                if (userData != null) {
                    value = userData.getName();
                }
                break;
            case UnifiedSettings.ITEM_SURNAME:
                if (userData != null) {
                    value = userData.getSurname();
                }
                break;
            case UnifiedSettings.ITEM_EMAIL:
                if (userData != null) {
                    value = userData.getUsername();
                }
                break;
            case UnifiedSettings.ITEM_PASSWORD:
                if (userData != null) {
                    // Masks the password with one asterisk per character, so an eight-character
                    // password shows as eight asterisks and the real value never reaches the view.
                    StringBuilder passwordBuilder = new StringBuilder();
                    for (int i = 0; i < userData.getPassword().length(); i++) {
                        passwordBuilder.append( "*" );
                    }
                    value = passwordBuilder.toString();
                }
                break;
            case UnifiedSettings.ITEM_GENDER:
                if (userData != null) {
                    String gender = userData.getGender();
                    // Only the exact codes M and F get their own labels. Any other value, null
                    // included, shows the "other" label.
                    if ("M".equals(gender)) {
                        value = getString(R.string.profile_gendermale);
                    } else {
                        if ("F".equals(gender)) {
                            value = getString(R.string.profile_genderfemale);
                        } else {
                            value = getString(R.string.profile_genderother);
                        }
                    }
                }
                break;
            case UnifiedSettings.ITEM_DATE_OF_BIRTH:
                // A missing birth date returns no_value directly. A missing Parameters object
                // reaches the same default through break.
                if (parameters != null) {
                    Date birthDate = parameters.getBirthDate();
                    if (birthDate != null) {
                        return dateFormat.format(birthDate);
                    } else {
                        return value;
                    }
                }
                break;
            case UnifiedSettings.ITEM_TAX_CODE:
                if (userData != null) {
                    value = userData.getTaxCode();
                }
                break;
            case UnifiedSettings.ITEM_ADDRESS:
                if (userData != null) {
                    value = userData.getAddress();
                }
                break;
            case UnifiedSettings.ITEM_CITY:
                if (userData != null) {
                    value = userData.getCity();
                }
                break;
            case UnifiedSettings.ITEM_ZIP_CODE:
                if (userData != null) {
                    value = userData.getZipCode();
                }
                break;
            case UnifiedSettings.ITEM_PROVINCE:
                // With a controller, a missing list or a code that matches no entry yields an
                // empty string rather than no_value. Without a controller, the no_value
                // placeholder is returned. Each entry's code is compared with the province code
                // stored in userData.
                if (controller != null) {
                    List<Province> provinces = controller.getProvinces();
                    if (provinces != null) {
                        for (Province province : provinces) {
                            if (userData != null && province.getCode().equals(userData.getProvince())) {
                                return province.getName();
                            }
                        }
                    }
                    return "";
                } else {
                    return value;
                }
            case UnifiedSettings.ITEM_COUNTRY:
                // Same lookup as the province row, matching the stored country code against
                // controller.getCountries.
                if (controller != null) {
                    List<Country> countries = controller.getCountries();
                    if (countries != null) {
                        for (Country country : countries) {
                            if (userData != null && country.getCode().equals(userData.getCountryCode())) {
                                return country.getName();
                            }
                        }
                    }
                    return "";
                } else {
                    return value;
                }
        }
        return value;
    }

    /**
     * Routes a tap on a picker or action row. Pickers open a dialog in the child fragment manager,
     * whose choice comes back through this fragment's callback methods. Password change and
     * account deletion are sent to the controller as events.
     */
    private void onItemSelected(int item) {
        switch (item) {
            // gender
            case UnifiedSettings.ITEM_GENDER:
                // N is the preselection when no user data is loaded. Exceptions from creating or
                // showing the dialog are printed, and the tap is dropped.
                String selectedGender = "N";
                if (userData != null) {
                    selectedGender = userData.getGender();
                }
                try {
                    SettingsDialogFactory.getInstance().newSelectGenderDialogFragment(selectedGender)
                            .show(getChildFragmentManager(), Tags.SELECT_GENDER_DIALOG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // change password
            case UnifiedSettings.ITEM_CHANGE_PASSWORD:
                if (controller != null) {
                    // The working copy, including any unsaved edits, is sent along with the
                    // password change event.
                    Bundle bundle = SettingsController.Events.make(SettingsController.Events.CHANGE_PASSWORD);
                    bundle.putParcelable(SettingsController.Keys.USER_DATA, userData);
                    controller.handleEvent(bundle);
                }
                break;
            // birth date
            case UnifiedSettings.ITEM_DATE_OF_BIRTH:
                try {
                    Parameters parameters = getParameters();
                    // The current birth date, possibly null, is the dialog's preselection, and the
                    // result comes back through onDateSelected. Any exception, including one
                    // raised when no controller is attached, is printed, and the dialog is not
                    // shown.
                    Date selectedDate = parameters.getBirthDate();
                    HistoryDialogFactory.getInstance().newSelectDateDialogFragment(selectedDate, 0)
                            .show(getChildFragmentManager(), Tags.SELECT_BIRTH_DATE);
                } catch (Exception error) {
                    error.printStackTrace();
                }
                break;
            // delete account
            case UnifiedSettings.ITEM_DELETE_ACCOUNT:
                if (controller != null) {
                    Bundle bundle = SettingsController.Events.make(SettingsController.Events.DELETE_ACCOUNT);
                    controller.handleEvent(bundle);
                }
                break;
            // country
            case UnifiedSettings.ITEM_COUNTRY:
                // Without a controller, an empty list is handed to the dialog.
                ArrayList<Country> countries = new ArrayList<>();
                if (controller != null) {
                    countries = controller.getCountries();
                }
                try {
                    SettingsDialogFactory.getInstance().newSelectCountryDialogFragment(countries)
                            .show(getChildFragmentManager(), Tags.SELECT_COUNTRY_DIALOG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // province / state
            case UnifiedSettings.ITEM_PROVINCE:
                // Same pattern as the country picker, using the controller's provinces; the choice
                // returns through onProvinceSelected.
                ArrayList<Province> provinces = new ArrayList<>();
                if (controller != null) {
                    provinces = controller.getProvinces();
                }
                try {
                    SettingsDialogFactory.getInstance().newSelectProvinceDialogFragment(provinces)
                            .show(getChildFragmentManager(), Tags.SELECT_PROVINCE_DIALOG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Starts the cropper with a fixed 1:1 aspect ratio and this fragment as the receiver, so the
     * result reaches onActivityResult here. Does nothing when the fragment has no context.
     */
    private void showSelectPictureDialog() {
        Context context = getContext();
        if (context != null) {
            CropImage.activity().setAspectRatio(1, 1).start(context, this);
        }
    }

    /**
     * Copies the file at the URI's path into destination, overwriting it, in 1024-byte chunks
     * until read returns -1. Only the path part of the URI is used, since it is opened with
     * FileInputStream, so it must name a local file. A null path returns without touching
     * destination. Errors are printed, not reported to the caller.
     */
    private void saveUriToFile(Uri uri, File destination) {
        String path = uri.getPath();
        if (path == null) {
            return;
        }
        BufferedInputStream input = null;
        BufferedOutputStream output = null;
        try {
            input = new BufferedInputStream(new FileInputStream(path));
            output = new BufferedOutputStream(new FileOutputStream(destination, false));
            byte[] buffer = new byte[1024];
            int count = input.read(buffer);
            while (count != -1) {
                output.write(buffer, 0, count);
                count = input.read(buffer);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        } finally {
            // Closing the buffered output here is what flushes its last partial buffer to the
            // file.
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * isComplete runs first and short-circuits, so isValid, which dereferences userData, only runs
     * once userData is non-null and the required fields are filled. Each check shows its own toast
     * on failure. Nothing is sent without a controller.
     */
    private void submit() {
        if (isComplete() && isValid()) {
            if (controller != null) {
                Bundle bundle = SettingsController.Events.make(SettingsController.Events.SUBMIT_PROFILE_DATA);
                // The picture is attached only if a crop was stored and its file is still on disk;
                // otherwise the controller receives the user data alone.
                if (newPictureFile != null && newPictureFile.exists()) {
                    bundle.putSerializable(SettingsController.Keys.PICTURE, newPictureFile);
                }
                bundle.putParcelable(SettingsController.Keys.USER_DATA, userData);
                controller.handleEvent(bundle);
            }
        }
    }

    /**
     * Called by CustomTextWatcher on every keystroke with the whole field text, so the model
     * mirrors the view. Ids without a setter here still mark the profile dirty. With no userData,
     * nothing is changed or marked.
     */
    private void onTextFieldChanged(int item, String value) {
        if (userData == null) {
            return;
        }
        switch (item) {
            case UnifiedSettings.ITEM_NAME:
                userData.setName(value);
                break;
            case UnifiedSettings.ITEM_SURNAME:
                userData.setSurname(value);
                break;
            case UnifiedSettings.ITEM_TAX_CODE:
                userData.setTaxCode(value);
                break;
            case UnifiedSettings.ITEM_ADDRESS:
                userData.setAddress(value);
                break;
            case UnifiedSettings.ITEM_CITY:
                userData.setCity(value);
                break;
            case UnifiedSettings.ITEM_ZIP_CODE:
                userData.setZipCode(value);
                break;
        }
        setDirty();
    }

    /**
     * Tells the controller the profile has unsaved edits. Every edit path calls it, each keystroke
     * included, so the controller receives it many times in a row.
     */
    private void setDirty() {
        if (controller != null) {
            Bundle bundle = SettingsController.Events.make(SettingsController.Events.PROFILE_DIRTY);
            controller.handleEvent(bundle);
        }
    }

    /**
     * Checks name, surname, country code and gender in that order and stops at the first empty
     * one. For example, with both name and country empty, the toast names only the name field.
     * Returns false silently when no user data is loaded.
     */
    private boolean isComplete() {
        if (userData == null) {
            return false;
        }
        String name = userData.getName();
        String surname = userData.getSurname();
        boolean complete = true;
        String missingField = "";
        if (TextUtils.isEmpty(name)) {
            missingField = getString(R.string.name);
            complete = false;
        }
        if (complete && TextUtils.isEmpty(surname)) {
            missingField = getString(R.string.surname);
            complete = false;
        }
        if (complete && TextUtils.isEmpty(userData.getCountryCode())) {
            missingField = getString(R.string.country);
            complete = false;
        }
        if (complete && TextUtils.isEmpty(userData.getGender())) {
            missingField = getString(R.string.profile_gender);
            complete = false;
        }
        if (!complete) {
            try {
                String message = getString(R.string.message_missing_field, missingField);
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return complete;
    }

    private boolean isValid() {
        // Only an Italian tax code is checked; an empty code or any other country returns true.
        // The code must pass both a format check and a consistency check against name, surname
        // and, when a birth date is known, birth year, month, day and gender. Either failure shows
        // one invalid-field toast and returns false.
        String taxCode = userData.getTaxCode();
        boolean valid = true;
        if (!TextUtils.isEmpty(taxCode) && "IT".equals(userData.getCountryCode())) {
            TaxCodeUtils utility = new TaxCodeUtils();
            valid = utility.isValid(taxCode);
            boolean consistent;
            String name = userData.getName();
            String surname = userData.getSurname();
            TaxCodeUtils.InputData.Builder builder = new TaxCodeUtils.InputData.Builder();
            builder.name(name);
            builder.surname(surname);
            Parameters parameters = getParameters();
            // Without a birth date, only name and surname reach the consistency check.
            if (parameters != null && parameters.getBirthDate() != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(parameters.getBirthDate());
                int year = c.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, so January goes to the builder as 0.
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                String gender = userData.getGender();
                builder.year(year);
                builder.month(month);
                builder.day(day);
                builder.gender(gender);
            }
            consistent = utility.isConsistent(builder.build(), taxCode);

            if (!valid || !consistent) {
                try {
                    String tax_code = getString(R.string.tax_code);
                    String message = getString(R.string.message_invalid_field, tax_code);
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        }
        return valid;
    }

    /**************************
     *
     *  Keys
     *
     * ***********************/

    private static class Keys {
        /**
         * Bundle keys under which onSaveInstanceState stores the working user and the pending
         * picture file.
         */
        static final String USER = KEY_CREATOR.key("USER");
        static final String PICTURE_FILE = KEY_CREATOR.key("PICTURE_FILE");
    }

    /**
     * Fragment tags for the dialogs shown from onItemSelected.
     */
    private static class Tags {
        static final String SELECT_GENDER_DIALOG = KEY_CREATOR.tag("SELECT_GENDER_DIALOG");
        static final String SELECT_COUNTRY_DIALOG = KEY_CREATOR.tag("SELECT_COUNTRY_DIALOG");
        static final String SELECT_PROVINCE_DIALOG = KEY_CREATOR.tag("SELECT_PROVINCE_DIALOG");
        static final String CHOOSE_PICTURE_INPUT_DIALOG = KEY_CREATOR.tag("CHOOSE_PICTURE_INPUT_DIALOG");
        static final String SELECT_BIRTH_DATE = KEY_CREATOR.tag("SELECT_BIRTH_DATE");
    }
    /**************************
     *
     *  Inner classes
     *
     * ***********************/

    private class Adapter extends RecyclerView.Adapter<UnifiedSettingsHolder> {

        /**
         * Rebuilt from scratch by refresh. Positions shift when the tax code row comes or goes,
         * which is why the callbacks find rows with getPositionOfItem instead of fixed indices.
         */
        private List<UnifiedSettings> items = new ArrayList<>();
        /**
         * Options for the header picture: cached in memory and on disk, and drawn with rounded
         * corners of radius 200 pixels.
         */
        private final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(200))
                .build();

        /**
         * Builds the fixed row order: profile header, account title, name, surname, email,
         * password, change password, personal title, birth date, gender, the optional tax code,
         * address, city, zip code, province, country, delete account and an empty footer. That
         * makes 17 rows, or 18 when the country code is IT. onBindViewHolder relies on position 1
         * being the account title and the last position being the footer.
         */
        void refresh() {
            items.clear();

            // Header
            UnifiedSettings settings = new UnifiedSettings();
            // An item id is set only on rows that show a value or handle taps. Section titles and
            // the footer keep the class default.
            settings.item = UnifiedSettings.ITEM_USER;
            settings.type = UnifiedSettingsHolder.TYPE_PROFILE;
            items.add(settings);

            // Section Account
            settings = new UnifiedSettings();
            settings.title = getString(R.string.settings_profile_header_account).toUpperCase();
            settings.type = UnifiedSettingsHolder.TYPE_EDITABLE;
            items.add(settings);

            // Editable Fields
            settings = new UnifiedSettings();
            settings.item = UnifiedSettings.ITEM_NAME;
            settings.title = getString(R.string.name);
            settings.type = UnifiedSettingsHolder.TYPE_EDITABLE;
            items.add(settings);

            settings = new UnifiedSettings();
            settings.item = UnifiedSettings.ITEM_SURNAME;
            settings.title = getString(R.string.surname);
            settings.type = UnifiedSettingsHolder.TYPE_EDITABLE;
            items.add(settings);

            settings = new UnifiedSettings();
            settings.item = UnifiedSettings.ITEM_EMAIL;
            settings.title = getString(R.string.email);
            settings.type = UnifiedSettingsHolder.TYPE_EDITABLE;
            items.add(settings);

            settings = new UnifiedSettings();
            settings.item = UnifiedSettings.ITEM_PASSWORD;
            settings.title = getString(R.string.password);
            settings.type = UnifiedSettingsHolder.TYPE_EDITABLE;
            items.add(settings);

            settings = new UnifiedSettings();
            settings.item = UnifiedSettings.ITEM_CHANGE_PASSWORD;
            settings.title = getString(R.string.password_change_title);
            settings.type = UnifiedSettingsHolder.TYPE_ACTION;
            items.add(settings);

            // Section Personal
            settings = new UnifiedSettings();
            settings.title = getString(R.string.settings_profile_header_personal).toUpperCase();
            items.add(settings);

            // Picklists
            settings = new UnifiedSettings();
            settings.item = UnifiedSettings.ITEM_DATE_OF_BIRTH;
            settings.title = getString(R.string.birth_date);
            // In first access, the birth date and country titles get a required marker.
            // onBindViewHolder also turns them red while the controller reports them incomplete.
            if (controller != null && controller.isFirstAccess()) {
                settings.title = getString(R.string.birth_date) + " * ("+ getString(R.string.required) + ")";
            }
            settings.type = UnifiedSettingsHolder.TYPE_DATE;
            items.add(settings);

            settings = new UnifiedSettings();
            settings.item = UnifiedSettings.ITEM_GENDER;
            settings.title = getString(R.string.profile_gender);
            settings.type = UnifiedSettingsHolder.TYPE_PICKLIST;
            items.add(settings);

            // The tax code row exists only while userData's country is IT, the same case isValid
            // checks.
            if (userData != null && "IT".equals(userData.getCountryCode())) {
                settings = new UnifiedSettings();
                settings.item = UnifiedSettings.ITEM_TAX_CODE;
                settings.title = getString(R.string.tax_code);
                settings.type = UnifiedSettingsHolder.TYPE_EDITABLE;
                items.add(settings);
            }

            settings = new UnifiedSettings();
            settings.item = UnifiedSettings.ITEM_ADDRESS;
            settings.title = getString(R.string.address);
            settings.type = UnifiedSettingsHolder.TYPE_EDITABLE;
            items.add(settings);

            settings = new UnifiedSettings();
            settings.item = UnifiedSettings.ITEM_CITY;
            settings.title = getString(R.string.city);
            settings.type = UnifiedSettingsHolder.TYPE_EDITABLE;
            items.add(settings);

            settings = new UnifiedSettings();
            settings.item = UnifiedSettings.ITEM_ZIP_CODE;
            settings.title = getString(R.string.zip_code);
            settings.type = UnifiedSettingsHolder.TYPE_EDITABLE;
            items.add(settings);

            settings = new UnifiedSettings();
            settings.item = UnifiedSettings.ITEM_PROVINCE;
            settings.title = getString(R.string.province_state);
            settings.type = UnifiedSettingsHolder.TYPE_PICKLIST;
            items.add(settings);

            settings = new UnifiedSettings();
            settings.item = UnifiedSettings.ITEM_COUNTRY;
            settings.title = getString(R.string.country);
            if (controller != null && controller.isFirstAccess()) {
                settings.title = getString(R.string.country)+ " *";
            }
            settings.type = UnifiedSettingsHolder.TYPE_PICKLIST;
            items.add(settings);

            // Delete Account
            settings = new UnifiedSettings();
            settings.item = UnifiedSettings.ITEM_DELETE_ACCOUNT;
            settings.title = getString(R.string.button_delete_account);
            settings.type = UnifiedSettingsHolder.TYPE_SMALL_BUTTON;
            items.add(settings);

            // Footer
            settings = new UnifiedSettings();
            // The footer reuses the editable layout. onBindViewHolder hides its value and divider
            // because it sits at the last position.
            settings.type = UnifiedSettingsHolder.TYPE_EDITABLE;
            items.add(settings);
        }

        /**
         * Linear search that returns the first row with the given id, or -1 when none matches,
         * including before the first refresh. The loop condition ends the search at the first hit.
         */
        int getPositionOfItem(int item) {
            int position = -1;
            for (int i = 0; position < 0 && i < items.size(); i++) {
                if (items.get(i).item == item) {
                    position = i;
                }
            }
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Out-of-range positions fall back to the default view type instead of throwing.
            if (position >= 0 && position < items.size()) {
                return items.get(position).type;
            } else {
                return super.getItemViewType(position);
            }
        }

        @NonNull
        @Override
        public UnifiedSettingsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The view type comes from UnifiedSettings.type, so each row's layout and holder class
            // follow from its type constant.
            return UnifiedSettingsHolder.create(viewType, parent);
        }

        /**
         * Binds one row in two passes: position-based styling for editable-layout rows, then
         * per-id content and listeners. Holders are recycled, so each branch resets what another
         * row may have left, which is why each text row removes the previous watcher before
         * setting text.
         */
        @Override
        public void onBindViewHolder(@NonNull final UnifiedSettingsHolder viewHolder, int position) {
            UnifiedSettings settings = items.get(position);
            viewHolder.bind(settings);
            final int item = settings.item;
            final boolean isEditable = viewHolder instanceof UnifiedSettingsEditableHolder;
            final UnifiedSettingsEditableHolder vh = isEditable ? (UnifiedSettingsEditableHolder) viewHolder : null;
            if (isEditable) {
                // Position 1 is the account title: value hidden, gray uppercase title, no divider.
                // The last position is the footer. Every other editable row gets its value
                // re-enabled and a white title, undoing what the email, password or title rows may
                // have left on a recycled holder.
                if (position == 1) {
                    vh.valueView.setVisibility(View.INVISIBLE);
                    vh.titleView.setTextColor(getResources().getColor(R.color.gray60));
                    vh.titleView.setAllCaps(true);
                    vh.divider.setVisibility(View.GONE);
                } else if (position == items.size() - 1){
                    vh.valueView.setVisibility(View.INVISIBLE);
                    vh.divider.setVisibility(View.GONE);
                } else {
                    vh.valueView.setVisibility(View.VISIBLE);
                    vh.valueView.setEnabled(true);
                    vh.titleView.setTextColor(Color.WHITE);
                    vh.titleView.setAllCaps(false);
                    vh.divider.setVisibility(View.VISIBLE);
                }
            }
            // Computed once for every row; the header branch overwrites it with the controller's
            // full name.
            String value = getValue(item);
            switch (item) {
                // profile header
                case UnifiedSettings.ITEM_USER:
                    if (viewHolder instanceof UnifiedSettingsProfileHolder) {
                        UnifiedSettingsProfileHolder h = (UnifiedSettingsProfileHolder) viewHolder;
                        // The header name comes from the controller's current user, not from the
                        // edited copy, so unsaved name edits do not change it.
                        if (h.nameView != null) {
                            value = "";
                            if (controller != null) {
                                User user = controller.getCurrentUser();
                                if (user != null) {
                                    value = user.getFullName();
                                }
                            }
                            h.nameView.setText(value);
                        }
                        if (h.imageView != null) {
                            // Picture priority: a pending crop first, then the stored picture path
                            // if that file exists, else the built-in placeholder loaded through
                            // the image loader's drawable scheme. Files go through FileProvider,
                            // so the loader receives a content URI.
                            if (newPictureFile == null) {
                                String path = "drawable://" + R.drawable.facelessuser;
                                if (userData != null) {
                                    if (!TextUtils.isEmpty(userData.getPicturePath())) {
                                        File file = new File(userData.getPicturePath());
                                        if (file.exists()) {
                                            Uri uri = FileProvider.getUriForFile(getContext(), "com.torritix.myetraining.provider", file);
                                            path = uri.toString();
                                        }
                                    }
                                }
                                ImageLoader.getInstance().displayImage(path, h.imageView, options);
                            } else {
                                Uri uri = FileProvider.getUriForFile(getContext(), "com.torritix.myetraining.provider", newPictureFile);
                                ImageLoader.getInstance().displayImage(uri.toString(), h.imageView, options);
                            }
                            // Tapping the picture opens the cropper; its result arrives in
                            // onActivityResult.
                            h.imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showSelectPictureDialog();
                                }
                            });
                        }
                    }
                    break;
                case UnifiedSettings.ITEM_NAME:
                    if (isEditable) {
                        if (vh.valueView != null) {
                            // The watcher is removed before setText so that filling the field does
                            // not call onTextFieldChanged and mark the profile dirty, and so a
                            // recycled holder stops writing into the field it showed before. The
                            // holder remembers the attached watcher so the next bind can remove
                            // it.
                            vh.valueView.removeTextChangedListener(vh.textWatcher);
                            vh.valueView.setText(value);
                            vh.textWatcher = nameTextWatcher;
                            vh.valueView.addTextChangedListener(vh.textWatcher);
                        }
                    }
                    break;
                case UnifiedSettings.ITEM_SURNAME:
                    if (isEditable) {
                        if (vh.valueView != null) {
                            vh.valueView.removeTextChangedListener(vh.textWatcher);
                            vh.valueView.setText(value);
                            vh.textWatcher = surnameTextWatcher;
                            vh.valueView.addTextChangedListener(vh.textWatcher);
                        }
                    }
                    break;
                case UnifiedSettings.ITEM_TAX_CODE:
                    if (isEditable) {
                        if (vh.valueView != null) {
                            vh.valueView.removeTextChangedListener(vh.textWatcher);
                            vh.valueView.setText(value);
                            vh.textWatcher = taxCodeTextWatcher;
                            vh.valueView.addTextChangedListener(vh.textWatcher);
                        }
                    }
                    break;
                // email, read only
                case UnifiedSettings.ITEM_EMAIL:
                    // Email and password are shown disabled and get no new watcher after the old
                    // one is removed, so these rows never write back into userData.
                    if (isEditable) {
                        if (vh.valueView != null) {
                            vh.valueView.removeTextChangedListener(vh.textWatcher);
                            vh.valueView.setEnabled(false);
                            vh.valueView.setText(value);
                        }
                    }
                    break;
                // password, read only
                case UnifiedSettings.ITEM_PASSWORD:
                    if (isEditable) {
                        if (vh.valueView != null) {
                            vh.valueView.removeTextChangedListener(vh.textWatcher);
                            vh.valueView.setEnabled(false);
                            vh.valueView.setText(value);
                        }
                    }
                    break;
                case UnifiedSettings.ITEM_ADDRESS:
                    if (isEditable) {
                        if (vh.valueView != null) {
                            vh.valueView.removeTextChangedListener(vh.textWatcher);
                            vh.valueView.setText(value);
                            vh.textWatcher = addressTextWatcher;
                            vh.valueView.addTextChangedListener(vh.textWatcher);
                        }
                    }
                    break;
                case UnifiedSettings.ITEM_CITY:
                    if (isEditable) {
                        if (vh.valueView != null) {
                            vh.valueView.removeTextChangedListener(vh.textWatcher);
                            vh.valueView.setText(value);
                            vh.textWatcher = cityTextWatcher;
                            vh.valueView.addTextChangedListener(vh.textWatcher);
                        }
                    }
                    break;
                case UnifiedSettings.ITEM_ZIP_CODE:
                    if (isEditable) {
                        if (vh.valueView != null) {
                            vh.valueView.removeTextChangedListener(vh.textWatcher);
                            vh.valueView.setText(value);
                            vh.textWatcher = zipCodeTextWatcher;
                            vh.valueView.addTextChangedListener(vh.textWatcher);
                        }
                        // Only the zip code row passes a tap anywhere on the row to its text
                        // field.
                        vh.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                vh.valueView.requestFocus();
                            }
                        });
                    }
                    break;
                // gender
                case UnifiedSettings.ITEM_GENDER:
                    // Picker rows show the looked-up text and open their dialog on a tap anywhere
                    // on the row. The final item is captured, so the listener keeps the id it was
                    // bound with.
                    if (viewHolder instanceof UnifiedSettingsPicklistHolder) {
                        UnifiedSettingsPicklistHolder h = (UnifiedSettingsPicklistHolder) viewHolder;
                        h.valueView.setText(value);
                        h.titleView.setTextColor(Color.WHITE);
                    }
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemSelected(item);
                        }
                    });
                    break;
                // province / state
                case UnifiedSettings.ITEM_PROVINCE:
                    if (viewHolder instanceof UnifiedSettingsPicklistHolder) {
                        UnifiedSettingsPicklistHolder h = (UnifiedSettingsPicklistHolder) viewHolder;
                        if (h.valueView != null) {
                            h.valueView.setText(value);
                        }
                        h.titleView.setTextColor(Color.WHITE);
                    }
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemSelected(item);
                        }
                    });
                    break;
                // country
                case UnifiedSettings.ITEM_COUNTRY:
                    if (viewHolder instanceof UnifiedSettingsPicklistHolder) {
                        UnifiedSettingsPicklistHolder h = (UnifiedSettingsPicklistHolder) viewHolder;
                        if (h.valueView != null) {
                            h.valueView.setText(value);
                        }
                        // The title is coloured only in first access: red while the controller's
                        // completion map holds false under country, and white otherwise, including
                        // when the entry is missing.
                        if (controller != null && controller.isFirstAccess()) {
                            Map<String, Boolean> map = controller.isFirstAccessComplete();
                            Boolean complete = map.get("country");
                            if (complete != null && !complete) {
                                h.titleView.setTextColor(getResources().getColor(R.color.met_red));
                            } else {
                                h.titleView.setTextColor(Color.WHITE);
                            }
                        }
                    }
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemSelected(item);
                        }
                    });
                    break;
                // birth date
                case UnifiedSettings.ITEM_DATE_OF_BIRTH:
                    if (viewHolder instanceof UnifiedSettingsDateHolder) {
                        UnifiedSettingsDateHolder h = (UnifiedSettingsDateHolder) viewHolder;
                        if (h.valueView != null) {
                            h.valueView.setText(value);
                        }
                        // Same first-access colouring as the country row, keyed by birthDate.
                        if (controller != null && controller.isFirstAccess()) {
                            Map<String, Boolean> map = controller.isFirstAccessComplete();
                            Boolean complete = map.get("birthDate");
                            if (complete != null && !complete) {
                                h.titleView.setTextColor(getResources().getColor(R.color.met_red));
                            } else {
                                h.titleView.setTextColor(Color.WHITE);
                            }
                        }
                    }
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemSelected(item);
                        }
                    });
                    break;
                // change password
                case UnifiedSettings.ITEM_CHANGE_PASSWORD:
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onItemSelected(item);
                        }
                    });
                    break;
                // delete account
                case UnifiedSettings.ITEM_DELETE_ACCOUNT:
                    // For delete account, only the title text reacts to taps, not the whole row.
                    if (viewHolder instanceof UnifiedSettingsSmallButtonHolder) {
                        UnifiedSettingsSmallButtonHolder h = (UnifiedSettingsSmallButtonHolder)viewHolder;
                        if (h.titleView != null) {
                            h.titleView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onItemSelected(item);
                                }
                            });
                        }
                    }
                    break;
                // submit
                case UnifiedSettings.ITEM_SAVE:
                    // A row with this id and a button holder submits through the same checks as
                    // the fragment's submit button.
                    if (viewHolder instanceof UnifiedSettingsButtonHolder) {
                        UnifiedSettingsButtonHolder h = (UnifiedSettingsButtonHolder)viewHolder;
                        if (h.buttonView != null) {
                            h.buttonView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    submit();
                                }
                            });
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Forwards each text change to onTextFieldChanged with the row id given at construction. One
     * instance per field is shared by every holder that shows that field. The before and after
     * hooks do nothing.
     */
    private class CustomTextWatcher implements TextWatcher {

        private final int setting;

        public CustomTextWatcher(int setting) {
            this.setting = setting;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Sends the full current text, not just the changed span, so the model setter
            // overwrites the whole field each time.
            onTextFieldChanged(setting, s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
