/*
 * Edits a user's profile and billing data: a form with name, surname, password, address, city, zip
 * and tax code fields, country, province and gender spinners, and a profile picture picked through
 * an image cropper. The host activity, when it implements ProfileController, supplies the country
 * and province lists and the current user, and receives the form's actions as event Bundles
 * through handleEvent. User data comes in through refreshUserData, which fills the form and
 * reselects each spinner by code. On submit the form is checked by isComplete and then isValid,
 * copied back into the User by retrieveFields, and sent along with any new picture file. The
 * edited user and the pending picture survive recreation through StateFragment, not through the
 * outState bundle.
 */
package com.torritix.myetraining.v2.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.entities.Country;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Province;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.TaxCodeUtils;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.gui.FontCache;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UserBillingFragment extends Fragment implements View.OnClickListener {

    /**
     * Source of the argument and state key strings declared in Arguments and Keys below.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(UserBillingFragment.class);
    /**
     * Loader options shared by both picture paths: the image is cached in memory and on disk, and
     * the bitmap is drawn with rounded corners of radius 200 pixels.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new RoundedBitmapDisplayer(200))
            .build();
    /**
     * Host activity, set in onAttach only when it implements ProfileController; otherwise it stays
     * null and the null-checked actions below send nothing.
     */
    private ProfileController container;
    private View cancelButton;
    private View submitButton;
    private View helpButton;
    private ImageView profileImage;
    private EditText nameInput;
    private EditText surnameInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private EditText addressInput;
    private EditText cityInput;
    private EditText zipCodeInput;
    private EditText taxCodeInput;
    private Spinner countryInput;
    private Spinner provinceInput;
    private Spinner genderInput;
    private View progressOverlay;
    private View deleteAccountButton;
    /**
     * User being edited. It is set by refreshUserData or by restored state, and written back by
     * retrieveFields just before submit.
     */
    private User userData;
    private CountryAdapter countryAdapter;
    private ProvinceAdapter provinceAdapter;
    private GenderAdapter genderAdapter;
    /**
     * Cropped picture chosen here and not yet submitted. While it is non-null it is shown instead
     * of the stored picture and is attached to the submit event if the file still exists.
     */
    private File newPictureFile;

    /**
     * Shorthand for a form without billing validation.
     */
    public static UserBillingFragment newInstance() {
        return newInstance(false);
    }

    /**
     * When billingValidation is true, isComplete also requires address, city, province and zip
     * code.
     */
    public static UserBillingFragment newInstance(boolean billingValidation) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(Arguments.BILLING_VALIDATION, billingValidation);
        UserBillingFragment fragment = new UserBillingFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Reloads the country list from the controller and then reselects the user's country, so the
     * spinner points at the right entry in the new list.
     */
    public void refreshCountries() {
        if (countryAdapter != null) {
            countryAdapter.refresh();
        }
        precompileCountry();
    }

    /**
     * Works like refreshCountries for provinces; the reloaded list ends with the blank entry that
     * ProvinceAdapter.refresh appends.
     */
    public void refreshProvinces() {
        if (provinceAdapter != null) {
            provinceAdapter.refresh();
        }
        precompileProvince();
    }

    /**
     * The gender listener is cleared before the form is filled, so programmatic gender selections
     * trigger no callback. Afterwards a pending cropped picture wins over the user's stored one.
     */
    public void refreshUserData(User userData) {
        genderInput.setOnItemSelectedListener(null);
        this.userData = userData;
        precompileForm();
        if (newPictureFile != null) {
            displayCustomImage();
        } else {
            displayOriginalImage();
        }
    }

    public void showProgress() {
        progressOverlay.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressOverlay.setVisibility(View.GONE);
    }

    /**
     * Selects the first country whose code equals the user's code, ignoring case; for example,
     * user code "it" matches an item with code "IT". With no user code, or with no match, the
     * spinner keeps its current selection.
     */
    private void precompileCountry() {
        if (countryAdapter != null && userData != null) {
            Logging.verbose("Codice nazione utente: " + userData.getCountryCode());
            int matchedPosition = -1;
            // The matchedPosition < 0 condition ends the scan at the first match, so duplicate
            // codes resolve to the earliest position.
            for (int i = 0; i < countryAdapter.items.size() && matchedPosition < 0; i++) {
                Country country = countryAdapter.items.get(i);
                if (userData.getCountryCode() != null &&
                        userData.getCountryCode().equalsIgnoreCase(country.getCode())) {
                    matchedPosition = i;
                }
            }
            if (matchedPosition >= 0) {
                countryInput.setSelection(matchedPosition);
            }
        }
    }

    /**
     * Uses the same first-match, case-insensitive search as precompileCountry, applied to the
     * user's province code.
     */
    private void precompileProvince() {
        if (provinceAdapter != null && userData != null) {
            Logging.verbose("Codice provicia utente: " + userData.getProvince());
            int matchedPosition = -1;
            for (int i = 0; i < provinceAdapter.items.size() && matchedPosition < 0; i++) {
                Province province = provinceAdapter.items.get(i);
                if (userData.getProvince() != null &&
                        userData.getProvince().equalsIgnoreCase(province.getCode())) {
                    matchedPosition = i;
                }
            }
            if (matchedPosition >= 0) {
                provinceInput.setSelection(matchedPosition);
            }
        }
    }

    /**
     * Matches the user's gender against the fixed values M, F and N, ignoring case; any other
     * value leaves the selection alone.
     */
    private void precompileGender() {
        if (genderAdapter != null && userData != null) {
            int matchedPosition = -1;
            for (int i = 0; i < genderAdapter.items.size() && matchedPosition < 0; i++) {
                String gender = genderAdapter.items.get(i);
                if (userData.getGender() != null &&
                        userData.getGender().equalsIgnoreCase(gender)) {
                    matchedPosition = i;
                }
            }
            if (matchedPosition >= 0) {
                genderInput.setSelection(matchedPosition);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only crop results are handled here; every other request code goes to the superclass.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // On success the cropped image is copied into the profile picture file and shown. If
            // the copy left no file, the pending picture is dropped and the stored one is shown
            // instead. A result code that is neither OK nor the crop error, such as a cancel,
            // keeps whatever picture was already pending.
            if (resultCode == Activity.RESULT_OK) {
                newPictureFile = Utils.getInstance(getActivity()).getProfilePictureFile();
                saveUriToFile(result.getUri(), newPictureFile);
                if (newPictureFile.exists()) {
                    displayCustomImage();
                } else {
                    newPictureFile = null;
                    displayOriginalImage();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                newPictureFile = null;
                displayOriginalImage();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Copies the file at the URI's path to the target, overwriting it. The URI's path is opened as
     * a plain filesystem path, and a URI without a path copies nothing.
     */
    private void saveUriToFile(Uri uri, File file) {
        String uriAsString = uri.getPath();
        if (uriAsString == null) {
            return;
        }
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(uriAsString));
            // Opening the output with append set to false truncates the target. An empty source
            // therefore yields a zero-length file that still exists.
            outputStream = new BufferedOutputStream(new FileOutputStream(file, false));

            byte[] buffer = new byte[1024];
            // The first read happens before the loop. The do-while then writes each chunk of up to
            // 1024 bytes and reads the next one until the stream returns -1.
            int bytesRead = inputStream.read(buffer);
            if (bytesRead != -1) {
                do {
                    outputStream.write(buffer, 0, bytesRead);
                } while ((bytesRead = inputStream.read(buffer)) != -1);
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            // A partly written target is deleted only if its stream was opened. If the input
            // failed to open, the target keeps its previous contents.
            if (outputStream != null) {
                file.delete();
            }
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Shows the user's stored picture through a FileProvider content URI. It falls back to the
     * default drawable when there is no user, no picture path, no context, or no file at that
     * path. The presence check reads userData, but the path itself is read from the controller's
     * current user.
     */
    private void displayOriginalImage() {
        String uri;
        if (userData != null && !TextUtils.isEmpty(userData.getPicturePath()) && getContext() != null) {
            final File file = new File(container.getCurrentUser().getPicturePath());
            if (file.exists()) {
                // The authority string must match a FileProvider declared in the app manifest, or
                // getUriForFile throws.
                uri = FileProvider.getUriForFile(getContext(),
                        "com.torritix.myetraining.provider", file).toString();
            } else {
                uri = "drawable://" + R.drawable.profile_pic_default;
            }
        } else {
            uri = "drawable://" + R.drawable.profile_pic_default;
        }
        ImageLoader.getInstance().displayImage(uri, profileImage, options);
    }

    /**
     * Shows the pending cropped picture; it does nothing without a file or an attached context.
     */
    private void displayCustomImage() {
        if (newPictureFile != null && getContext() != null) {
            final Uri imageUri = FileProvider.getUriForFile(getContext(),
                    "com.torritix.myetraining.provider", newPictureFile);
            ImageLoader.getInstance().displayImage(
                    imageUri.toString(),
                    profileImage,
                    options);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The controller is taken only from a context that implements ProfileController.
        if (context instanceof ProfileController) {
            this.container = (ProfileController) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the form views and wires the country spinner. A pending picture file is restored
        // here from StateFragment, so it is already known when onResume displays the picture.
        Bundle savedState = StateFragment.getState(this);
        View view = inflater.inflate(R.layout.v2_fragment_user_billing, container, false);

        nameInput = (EditText) view.findViewById(R.id.name_input);
        surnameInput = (EditText) view.findViewById(R.id.surname_input);
        addressInput = (EditText) view.findViewById(R.id.address_input);
        passwordInput = (EditText) view.findViewById(R.id.password_input);
        confirmPasswordInput = (EditText) view.findViewById(R.id.confirm_password_input);
        cancelButton = view.findViewById(R.id.cancel_button);
        submitButton = view.findViewById(R.id.submit_button);
        profileImage = (ImageView) view.findViewById(R.id.profile_image);
        if (savedState != null) {
            newPictureFile = (File) savedState.getSerializable(Keys.PICTURE_FILE);
        }
        cityInput = (EditText) view.findViewById(R.id.city_input);
        zipCodeInput = (EditText) view.findViewById(R.id.zip_code_input);
        taxCodeInput = (EditText) view.findViewById(R.id.tax_code_input);
        progressOverlay = view.findViewById(R.id.progress_overlay);
        helpButton = view.findViewById(R.id.help_button);
        // Adapters start empty. Countries and genders are loaded in onStart, while provinces load
        // only through refreshProvinces.
        countryAdapter = new CountryAdapter();
        provinceAdapter = new ProvinceAdapter();
        provinceInput = (Spinner) view.findViewById(R.id.province_input);
        provinceInput.setAdapter(provinceAdapter);
        countryInput = (Spinner) view.findViewById(R.id.country_input);
        countryInput.setAdapter(countryAdapter);
        // Each country selection is reported to the controller with its code. Spinner also calls
        // this after programmatic changes, such as those made by precompileCountry.
        countryInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (UserBillingFragment.this.container != null) {
                    Bundle cmd = ProfileController.Events.make(ProfileController.Events.COUNTRY_SELECTED);
                    // The position indexes items directly, because this adapter backs the spinner
                    // that reports it.
                    Country country = countryAdapter.items.get(position);
                    String code = country.getCode();
                    cmd.putString(ProfileController.Keys.VALUE, code);
                    UserBillingFragment.this.container.handleEvent(cmd);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (UserBillingFragment.this.container != null) {
                    // When nothing is selected, the event carries no VALUE entry.
                    Bundle cmd = ProfileController.Events.make(ProfileController.Events.COUNTRY_SELECTED);
                    UserBillingFragment.this.container.handleEvent(cmd);
                }
            }
        });
        genderAdapter = new GenderAdapter();
        genderInput = (Spinner) view.findViewById(R.id.gender_input);
        genderInput.setAdapter(genderAdapter);
        deleteAccountButton = view.findViewById(R.id.delete_account_button);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the edited user and the pending picture if saved state exists. Otherwise it
        // asks the controller for fresh user data with REFRESH_USER_DATA.
        Bundle savedState = StateFragment.getState(this);
        if (savedState != null) {
            userData = savedState.getParcelable(Keys.USER_DATA);
            newPictureFile = (File) savedState.getSerializable(Keys.PICTURE_FILE);
        } else {
            if (container != null) {
                Bundle cmd = ProfileController.Events.make(ProfileController.Events.REFRESH_USER_DATA);
                container.handleEvent(cmd);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are registered on every start, so clicks work again after the fragment stops
        // and restarts.
        FontCache fontCache = FontCache.getInstance();
        Typeface aFont = fontCache.getTypefaceByName("OpenSans-Regular.ttf", getActivity());
        nameInput.setTypeface(aFont);
        surnameInput.setTypeface(aFont);
        addressInput.setTypeface(aFont);
        passwordInput.setTypeface(aFont);
        confirmPasswordInput.setTypeface(aFont);
        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        profileImage.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        deleteAccountButton.setOnClickListener(this);

        // In for-result mode the password rows and their dividers are hidden. The hidden inputs
        // are still read by isValid and retrieveFields.
        if (container != null && container.isForResult()) {
            passwordInput.setVisibility(View.GONE);
            confirmPasswordInput.setVisibility(View.GONE);
            View rootView = getView();
            if (rootView != null) {
                rootView.findViewById(R.id.password_container).setVisibility(View.GONE);
                rootView.findViewById(R.id.password_input_divider).setVisibility(View.GONE);
                rootView.findViewById(R.id.confirm_password_container).setVisibility(View.GONE);
                rootView.findViewById(R.id.confirm_password_input_divider).setVisibility(View.GONE);
            }
        }

        // Gender options appear only once the controller has a country list, because
        // GenderAdapter.refresh checks getCountries.
        refreshCountries();
        if (genderAdapter != null) {
            genderAdapter.refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State goes to StateFragment rather than to outState. The picture key is written only
        // when a crop is pending, so a restore without that key leaves newPictureFile null.
        Bundle savedState = new Bundle();
        savedState.putParcelable(Keys.USER_DATA, userData);
        if (newPictureFile != null) {
            savedState.putSerializable(Keys.PICTURE_FILE, newPictureFile);
        }
        StateFragment.saveState(savedState, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the picture each time the fragment resumes, preferring the pending crop over the
        // stored picture.
        if (newPictureFile != null) {
            displayCustomImage();
        } else {
            displayOriginalImage();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_button:
                if (container != null) {
                    Bundle cmd = ProfileController.Events.make(ProfileController.Events.BACK);
                    container.handleEvent(cmd);
                }
                break;
            case R.id.submit_button:
                // isComplete runs first, and the && stops at the first failing check, so each tap
                // shows at most one error toast.
                if (isComplete() && isValid()) {
                    retrieveFields();
                    Bundle cmd = ProfileController.Events.make(ProfileController.Events.USER_DATA_SUBMIT);
                    // The picture is attached only if the cropped file is still on disk.
                    if (newPictureFile != null && newPictureFile.exists()) {
                        cmd.putSerializable(ProfileController.Keys.PICTURE, newPictureFile);
                    }
                    cmd.putParcelable(ProfileController.Keys.USER_DATA, userData);
                    container.handleEvent(cmd);
                }
                break;
            case R.id.profile_image:
                Context context = getContext();
                if (context != null) {
                    // Starts the cropper with a square 1:1 frame, passing this fragment so the
                    // result comes back to onActivityResult.
                    CropImage.activity()
                            .setAspectRatio(1, 1)
                            .start(context, this);
                }
                break;
            case R.id.help_button:
                if (container != null) {
                    Bundle cmd = ProfileController.Events.make(ProfileController.Events.HELP_REQUESTED);
                    container.handleEvent(cmd);
                }
                break;
            case R.id.delete_account_button:
                if (container != null) {
                    Bundle cmd = ProfileController.Events.make(ProfileController.Events.DELETE_ACCOUNT_PRESSED);
                    container.handleEvent(cmd);
                }
                break;
        }
    }

    /**
     * Requires userData to be non-null. Name and surname are always overwritten. The other text
     * fields are set only when the user has a non-empty value, so text already in those inputs is
     * kept otherwise. Finally the country, province and gender spinners are reselected.
     */
    private void precompileForm() {
        String name = userData.getName();
        String surname = userData.getSurname();
        nameInput.setText(name);
        surnameInput.setText(surname);
        String address = userData.getAddress();
        String city = userData.getCity();
        String zipCode = userData.getZipCode();
        String taxCode = userData.getTaxCode();
        if (!TextUtils.isEmpty(address)) {
            addressInput.setText(address);
        }
        if (!TextUtils.isEmpty(city)) {
            cityInput.setText(city);
        }
        if (!TextUtils.isEmpty(zipCode)) {
            zipCodeInput.setText(zipCode);
        }
        if (!TextUtils.isEmpty(taxCode)) {
            taxCodeInput.setText(taxCode);
        }
        precompileCountry();
        precompileProvince();
        precompileGender();
    }

    /**
     * Checks name, surname, country and gender in that order and stops at the first gap. With
     * billing validation it also checks address, city, province and zip, but each of these
     * overwrites the reported field, so the toast names the last gap. Example: if name and zip are
     * both empty, isComplete becomes false at name, and the billing block then replaces the
     * message with zip code.
     */
    private boolean isComplete() {
        String name = nameInput.getText().toString();
        String surname = surnameInput.getText().toString();
        boolean isComplete = true;
        String missingField = "";
        if (TextUtils.isEmpty(name)) {
            isComplete = false;
            missingField = getString(R.string.name);
        }
        if (isComplete && TextUtils.isEmpty(surname)) {
            isComplete = false;
            missingField = getString(R.string.surname);
        }
        if (isComplete && TextUtils.isEmpty(getCountryCode())) {
            isComplete = false;
            missingField = getString(R.string.country);
        }
        if (isComplete && TextUtils.isEmpty(getGenderValue())) {
            isComplete = false;
            missingField = getString(R.string.profile_gender);
        }
        if (getArguments().getBoolean(Arguments.BILLING_VALIDATION)) {
            String address = addressInput.getText().toString();
            String city = cityInput.getText().toString();
            String province = getProvinceCode();
            String zipCode = zipCodeInput.getText().toString();
            if (TextUtils.isEmpty(address)) {
                isComplete = false;
                missingField = getString(R.string.address);
            }
            if (TextUtils.isEmpty(city)) {
                isComplete = false;
                missingField = getString(R.string.city);
            }
            // Picking a province whose code is empty counts as missing; this is the case for any
            // entry labelled with the no_value string.
            if (TextUtils.isEmpty(province)) {
                isComplete = false;
                missingField = getString(R.string.province);
            }
            if (TextUtils.isEmpty(zipCode)) {
                isComplete = false;
                missingField = getString(R.string.zip_code);
            }
        }
        if (!isComplete) {
            // Errors here are only logged, because getString throws when the fragment is not
            // attached to a context.
            try {
                String errorMessage = getString(R.string.message_missing_field, missingField);
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return isComplete;
    }

    /**
     * Runs two checks. Passwords must match only when a password was entered; an empty password
     * ignores the confirmation field. A tax code is checked only when one was entered and the
     * selected country code is exactly "IT", compared with case.
     */
    private boolean isValid() {
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        if (!TextUtils.isEmpty(password) && !password.equals(confirmPassword)) {
            try {
                Toast.makeText(getActivity(), R.string.message_passwords_not_equal, Toast.LENGTH_LONG).show();
            } catch (Resources.NotFoundException exception) {
                exception.printStackTrace();
            }
            return false;
        }

        String taxCode = taxCodeInput.getText().toString();
        String countryCode = getCountryCode();
        if (!TextUtils.isEmpty(taxCode) && "IT".equals(countryCode)) {
            final TaxCodeUtils taxCodeUtils = new TaxCodeUtils();
            final boolean isValid = taxCodeUtils.isValid(taxCode);
            final String name = nameInput.getText().toString();
            final String surname = surnameInput.getText().toString();
            new TaxCodeUtils();
            final TaxCodeUtils.InputData.Builder inputDataBuilder = new TaxCodeUtils.InputData.Builder();
            inputDataBuilder.name(name);
            inputDataBuilder.surname(surname);
            Context context = getContext();
            // The user id comes from the default shared preferences, or is 0 if missing. It
            // selects the stored Parameters that supply the birth date.
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            long userId = 0;
            if (preferences != null) {
                userId = preferences.getLong(Constants.SharedPreferences.USER_ID, 0);
            }
            ParametersHelper dbWrapper = ParametersHelper.getInstance(context);
            Parameters parameters = dbWrapper.getParameters(userId);
            // Birth date and gender are added only when stored parameters with a birth date exist;
            // otherwise the input holds only name and surname.
            if (parameters != null && parameters.getBirthDate() != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(parameters.getBirthDate());
                int year    = calendar.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, so a March birth date gives 2. The builder
                // receives that value unchanged.
                int month   = calendar.get(Calendar.MONTH);
                int day     = calendar.get(Calendar.DAY_OF_MONTH);
                String gender = getGenderValue();
                inputDataBuilder.year(year);
                inputDataBuilder.month(month);
                inputDataBuilder.day(day);
                inputDataBuilder.gender(gender);
            }
            final boolean isConsistent = taxCodeUtils.isConsistent(inputDataBuilder.build(), taxCode);
            // Failing either the validity check or the consistency check shows the same
            // invalid-tax-code toast and rejects the submit.
            if (!isValid || !isConsistent) {
                try {
                    String errorMessage = getString(R.string.message_invalid_field, getString(R.string.tax_code));
                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the selected country's code. It returns an empty string when nothing is selected
     * (position -1) or when the position lies outside the current list, for example right after a
     * refresh has shrunk it.
     */
    private String getCountryCode() {
        int countryPosition = countryInput.getSelectedItemPosition();
        String countryCode = "";
        if (countryPosition >= 0 && countryPosition < countryAdapter.items.size()) {
            Country country = countryAdapter.items.get(countryPosition);
            countryCode = country.getCode();
        }
        return countryCode;
    }

    /**
     * Uses the same position rules as getCountryCode, applied to the province list including its
     * appended blank entry.
     */
    private String getProvinceCode() {
        int provincePosition = provinceInput.getSelectedItemPosition();
        String provinceCode = "";
        if (provincePosition >= 0 && provincePosition < provinceAdapter.items.size()) {
            Province province = provinceAdapter.items.get(provincePosition);
            provinceCode = province.getCode();
        }
        return provinceCode;
    }

    /**
     * Returns M, F or N, or an empty string when there is no valid selection.
     */
    private String getGenderValue() {
        int genderPosition = genderInput.getSelectedItemPosition();
        String genderValue = "";
        if (genderPosition >= 0 && genderPosition < genderAdapter.items.size()) {
            genderValue = genderAdapter.items.get(genderPosition);
        }
        return genderValue;
    }

    /**
     * Copies every input into userData, creating a new User if none was loaded. Empty inputs
     * replace stored values with empty strings, and the password is copied even when its input is
     * hidden.
     */
    private void retrieveFields() {
        String name = nameInput.getText().toString();
        String surname = surnameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String address = addressInput.getText().toString();
        String city = cityInput.getText().toString();
        String countryCode = getCountryCode();
        String provinceCode = getProvinceCode();
        String zipCode = zipCodeInput.getText().toString();
        String taxCode = taxCodeInput.getText().toString();
        String gender = getGenderValue();
        Logging.debug("Got gender: " + gender);
        if (userData == null) {
            userData = new User();
        }
        userData.setName(name);
        userData.setSurname(surname);
        userData.setPassword(password);
        userData.setAddress(address);
        userData.setCity(city);
        userData.setCountryCode(countryCode);
        userData.setProvince(provinceCode);
        userData.setZipCode(zipCode);
        userData.setTaxCode(taxCode);
        userData.setGender(gender);
    }

    /**
     * Argument keys read through getArguments; the private constructor prevents instances.
     */
    public static class Arguments {

        static final String BILLING_VALIDATION = KEY_CREATOR.argument("BILLING_VALIDATION");

        private Arguments() {
        }
    }

    /**
     * Keys for entries inside the Bundle kept by StateFragment.
     */
    private static class Keys {

        static final String USER_DATA = KEY_CREATOR.key("USER_DATA");
        static final String PICTURE_FILE = KEY_CREATOR.key("PICTURE_FILE");
    }

    /**
     * Backs the country spinner with a copy of the controller's country list, taken on each
     * refresh. Each entry is labelled "Name (CODE)".
     */
    private class CountryAdapter extends BaseAdapter {

        /**
         * getCountryCode, precompileCountry and the selection listener all index this list by
         * spinner position, so refresh must call notifyDataSetChanged after changing it.
         */
        private final List<Country> items = new ArrayList<>();

        void refresh() {
            items.clear();
            if (container != null && container.getCountries() != null) {
                items.addAll(container.getCountries());
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        /**
         * Every id is 0 and hasStableIds is false, so the spinner tracks entries by position only.
         */
        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Builds the closed-spinner view, reusing convertView and its ViewHolder tag to avoid
         * repeated findViewById calls.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.v2_tile_country_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.text_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Country country = items.get(position);
            String label = getLabel(country);
            viewHolder.name.setText(label);
            return convertView;
        }

        private String getLabel(Country country) {
            return country.getName() + " (" + country.getCode() + ")";
        }

        /**
         * Works like getView but inflates the drop-down row layout used in the open list.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.v2_tile_country_drop_down_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.text_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Country country = items.get(position);
            String label = getLabel(country);
            viewHolder.name.setText(label);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        private class ViewHolder {

            private TextView name;
        }
    }

    /**
     * Works like CountryAdapter for provinces, but refresh appends an empty Province after the
     * controller's entries.
     */
    public class ProvinceAdapter extends BaseAdapter {

        private final List<Province> items = new ArrayList<>();

        void refresh() {
            items.clear();
            if (container != null && container.getProvinces() != null) {
                List<Province> countries = container.getProvinces();
                // The empty Province is added to the list returned by getProvinces before the
                // entries are copied into items.
                countries.add(new Province());
                items.addAll(countries);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.v2_tile_country_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.text_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Province country = items.get(position);
            String label = getLabel(country);
            viewHolder.name.setText(label);
            return convertView;
        }

        /**
         * Entries with an empty code show the no_value string instead of "Name (CODE)".
         */
        private String getLabel(Province country) {
            String s = getString(R.string.no_value);
            if (!TextUtils.isEmpty(country.getCode())) {
                s = country.getName() + " (" + country.getCode() + ")";
            }
            return s;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.v2_tile_country_drop_down_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.text_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Province country = items.get(position);
            String label = getLabel(country);
            viewHolder.name.setText(label);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        private class ViewHolder {

            private TextView name;
        }
    }

    /**
     * Holds the fixed gender codes M, F and N, loaded only when the controller has a country list.
     * Labels come from string resources.
     */
    private class GenderAdapter extends BaseAdapter {

        private final List<String> items = new ArrayList<>();

        void refresh() {
            items.clear();
            if (container != null && container.getCountries() != null) {
                items.add("M");
                items.add("F");
                items.add("N");
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.v2_tile_country_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.text_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String country = items.get(position);
            String label = getLabel(country);
            viewHolder.name.setText(label);
            return convertView;
        }

        /**
         * F and M map to their own labels; N, and any other value, shows the "other" label.
         */
        private String getLabel(String gender) {
            String s = getString(R.string.profile_genderother);
            if ("F".equals(gender)) {
                s = getString(R.string.profile_genderfemale);
            } else if ("M".equals(gender)) {
                s = getString(R.string.profile_gendermale);
            }
            return s;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.v2_tile_country_drop_down_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.text_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String country = items.get(position);
            String label = getLabel(country);
            viewHolder.name.setText(label);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        private class ViewHolder {

            private TextView name;
        }
    }
}
