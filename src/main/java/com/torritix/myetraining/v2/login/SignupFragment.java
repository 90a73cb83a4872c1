/*
 * Collects sign-up data, validates it and passes it to the hosting LoginController as event
 * bundles. Taps on the profile image open an image cropper, and onActivityResult copies the crop
 * into pictureFile and shows it. A sign-up tap runs isComplete, then isValid, then
 * determineEmailOk, which checks the email on a background thread and posts the result to
 * onEmailOkDetermined on the main thread. pictureFile and successfulRegistration are kept across
 * view re-creation through StateFragment rather than the framework's saved-state bundle.
 */
package com.torritix.myetraining.v2.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.StateFragment;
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
import java.util.Locale;

/**
 * Registered as the click listener for its own buttons and image in onStart, so onClick tells taps
 * apart by view id.
 */
public class SignupFragment extends Fragment implements View.OnClickListener {
    public static SignupFragment newInstance() {
        return new SignupFragment();
    }

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(SignupFragment.class);
    /**
     * Holds the keys for the bundle handed to StateFragment, built by KEY_CREATOR for this class.
     */
    private static class Keys {
        static final String PICTURE_FILE = KEY_CREATOR.key("PICTURE_FILE");
        static final String SUCCESSFUL_REGISTRATION = KEY_CREATOR.key("SUCCESSFUL_REGISTRATION");
    }

    private EditText nameInput;
    private EditText surnameInput;
    private EditText emailInput;
    private EditText confirmEmailInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private View cancelButton;
    private View signupButton;
    private ImageView profileImage;
    private CheckBox eulaCheckbox;
    private CheckBox privacyCheckbox;
    private CheckBox newsletterCheckbox;
    private View eulaInfoButton;
    private View privacyInfoButton;
    /**
     * Stays null when the host activity does not implement LoginController, so every event
     * dispatch checks it first.
     */
    private LoginController container;
    /**
     * Holds the cropped profile picture copy, or null when none is chosen; it is deleted on cancel
     * and sent with the confirm event otherwise.
     */
    private File pictureFile;
    private boolean successfulRegistration;
    /**
     * Shared by every displayCustomImage call: the picture is cached in memory and on disk and
     * drawn with rounded corners of radius 100.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new RoundedBitmapDisplayer(100))
            .build();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is read before resultCode is checked; it is used only on the
            // RESULT_OK path.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // Any result code other than RESULT_OK or 204, such as a user cancel, leaves
            // pictureFile and the shown image as they were.
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                // The crop is copied to the app's profile-picture file so the image can be shown
                // through FileProvider and sent with the sign-up event.
                pictureFile = Utils.getInstance(getActivity()).getProfilePictureFile();

                saveUriToFile(resultUri, pictureFile);
                // If the copy failed, the file may not exist, so the selection is dropped and the
                // placeholder image comes back.
                if (pictureFile.exists()) {
                    displayCustomImage();
                } else {
                    pictureFile = null;
                    displayDefaultImage();
                }
            } else if (resultCode == 204) { // crop error result
                pictureFile = null;
                displayDefaultImage();
            }
        } else {
            // Request codes that are not the cropper's are left to the base Fragment handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Treats the URI path as a plain file path and does nothing if it is null. The target is
     * overwritten, not appended. An IOException is logged and a partly written file is deleted.
     */
    private void saveUriToFile(Uri uri, File file) {
        String path = uri.getPath();
        if (path == null) return;

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(path));
            bos = new BufferedOutputStream(new FileOutputStream(file, false));
            byte[] buf = new byte[1024];
            int read;
            while ((read = bis.read(buf)) != -1) {
                bos.write(buf, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (bos != null) {
                file.delete();
            }
        } finally {
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Puts the placeholder capture image back in the profile preview.
     */
    private void displayDefaultImage() {
        try {
            Resources res = getResources();
            Drawable drawable = res.getDrawable(R.drawable.v2_capture_image);
            profileImage.setImageDrawable(drawable);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Does nothing when no picture is chosen.
     */
    private void displayCustomImage() {
        if (pictureFile != null) {
            Context context = getActivity();
            // The authority string must match a FileProvider declared in the manifest, and
            // pictureFile must lie under its configured paths, or getUriForFile throws
            // IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(context, "com.torritix.myetraining.provider", pictureFile);
            ImageLoader.getInstance().displayImage(uri.toString(), profileImage, options);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Events are only sent to hosts that implement LoginController; other hosts leave
        // container null and the fragment sends no events.
        if (context instanceof LoginController) {
            container = (LoginController)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // State comes from StateFragment rather than savedInstanceState, matching where
        // onSaveInstanceState stores it.
        Bundle oldState = StateFragment.getState(this);
        View view = inflater.inflate(R.layout.v2_fragment_signup, container, false);

        nameInput = view.findViewById(R.id.name_input);
        surnameInput = view.findViewById(R.id.surname_input);
        emailInput = view.findViewById(R.id.email_input);
        confirmEmailInput = view.findViewById(R.id.confirm_email_input);
        passwordInput = view.findViewById(R.id.password_input);
        confirmPasswordInput = view.findViewById(R.id.confirm_password_input);
        cancelButton = view.findViewById(R.id.signup_cancel_button);
        signupButton = view.findViewById(R.id.signup_signup_button);
        profileImage = view.findViewById(R.id.signup_profile_image_preview);

        // Restoring here, once profileImage is bound, lets displayCustomImage show a previously
        // cropped picture straight away.
        if (oldState != null) {
            // getSerializable returns null when no picture was saved, so pictureFile is null again
            // in that case.
            pictureFile = (File) oldState.getSerializable(Keys.PICTURE_FILE);
            successfulRegistration = oldState.getBoolean(Keys.SUCCESSFUL_REGISTRATION);
            displayCustomImage();
        }

        eulaCheckbox = view.findViewById(R.id.eula_checkbox);
        privacyCheckbox = view.findViewById(R.id.privacy_checkbox);
        newsletterCheckbox = view.findViewById(R.id.newsletter_checkbox);
        eulaInfoButton = view.findViewById(R.id.eula_info_button);
        privacyInfoButton = view.findViewById(R.id.privacy_info_button);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every text input gets the same cached typeface; the checkboxes keep their default font.
        Typeface typeface = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", getActivity());
        nameInput.setTypeface(typeface);
        surnameInput.setTypeface(typeface);
        emailInput.setTypeface(typeface);
        confirmEmailInput.setTypeface(typeface);
        passwordInput.setTypeface(typeface);
        confirmPasswordInput.setTypeface(typeface);
        // Listeners are set on each start; setting them again just replaces the same listener.
        cancelButton.setOnClickListener(this);
        signupButton.setOnClickListener(this);
        profileImage.setOnClickListener(this);
        eulaInfoButton.setOnClickListener(this);
        privacyInfoButton.setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A separate bundle goes to StateFragment; outState itself gets nothing from this
        // fragment.
        Bundle state = new Bundle();
        // The picture key is written only when a picture exists, which the restore in onCreateView
        // relies on.
        if (pictureFile != null) {
            state.putSerializable(Keys.PICTURE_FILE, pictureFile);
        }
        state.putBoolean(Keys.SUCCESSFUL_REGISTRATION, successfulRegistration);
        StateFragment.saveState(state, this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.signup_cancel_button) {
            // Deleting the cropped copy on cancel means no orphaned profile picture stays on disk.
            if (pictureFile != null) {
                pictureFile.delete();
                pictureFile = null;
            }

            Bundle data = LoginController.Events.make(LoginController.Events.SIGNUP_CANCEL);
            if (container != null && data != null) {
                container.handleEvent(data);
            }
        } else if (id == R.id.signup_signup_button) {
            // isComplete runs first and && short-circuits, so the user sees at most one toast per
            // tap: a missing field before any format or match error.
            if (isComplete() && isValid()) {
                String email = emailInput.getText().toString().trim().toLowerCase(Locale.ROOT);
                determineEmailOk(email);
            }
        } else if (id == R.id.signup_profile_image_preview) {
            Context context = getContext();
            if (context != null) {
                // A 1:1 aspect ratio makes the crop square; the result comes back to this
                // fragment's onActivityResult.
                CropImage.activity()
                        .setAspectRatio(1,1)
                        .start(context, this);
            }
        } else if (id == R.id.eula_info_button) {
            if (container == null) return;
            Bundle data = LoginController.Events.make(LoginController.Events.V2_AGREEMENT_OPEN_LICENSE);
            container.handleEvent(data);
        } else if (id == R.id.privacy_info_button) {
            if (container == null) return;
            Bundle data = LoginController.Events.make(LoginController.Events.V2_AGREEMENT_OPEN_PRIVACY);
            container.handleEvent(data);
        }
    }

    /**
     * The email check is a network call, so it runs on a new thread instead of the main thread.
     */
    private void determineEmailOk(String email) {
        new Thread() {
            @Override
            public void run() {
                boolean emailResult = false;
                try {
                    emailResult = WsFacade.getInstance(getContext()).checkEmail(email);
                } catch (WsException e) {
                    e.printStackTrace();
                }

                final boolean result = emailResult;
                // Posting to the main looper is needed because onEmailOkDetermined shows toasts
                // and reads views, which must happen on the UI thread.
                Looper looper = Looper.getMainLooper();
                final Handler handler = new Handler(looper);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onEmailOkDetermined(result);
                    }
                });
            }
        }.start();
    }

    private void onEmailOkDetermined(boolean emailOk) {
        // A false result stops the flow with a toast; no event is sent.
        if (!emailOk) {
            try {
                Toast.makeText(getActivity(), R.string.message_email_already_registered, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // Field values are read again here, when the callback runs, not captured when the check
        // started.
        String name = nameInput.getText().toString();
        String surname = surnameInput.getText().toString();
        // The same trim and lower-casing as the checked email, so USERNAME matches the value sent
        // to checkEmail if the field was not edited meanwhile.
        String email = emailInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        String password = passwordInput.getText().toString();
        Bundle data = LoginController.Events.make(LoginController.Events.SIGNUP_CONFIRM);
        data.putString(LoginController.Keys.NAME, name);
        data.putString(LoginController.Keys.SURNAME, surname);
        data.putString(LoginController.Keys.USERNAME, email);
        data.putString(LoginController.Keys.PASSWORD, password);
        // The PICTURE key is omitted when no picture was chosen, so the receiver must treat it as
        // optional.
        if (pictureFile != null) {
            data.putSerializable(LoginController.Keys.PICTURE, pictureFile);
        }
        // The newsletter box is optional; only its checked state is passed on, unlike the EULA and
        // privacy boxes that isValid requires.
        data.putBoolean(LoginController.Keys.NEWSLETTER_CONFIRMED, newsletterCheckbox.isChecked());
        if (container != null) {
            container.handleEvent(data);
        }
    }

    /**
     * Checks fields in on-screen order and reports only the first empty one in the toast.
     */
    private boolean isComplete() {
        // Name, surname and passwords are not trimmed, so a value of only spaces counts as filled,
        // while an email of "   " trims to empty and fails.
        String name = nameInput.getText().toString();
        String surname = surnameInput.getText().toString();
        String email = emailInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        String confirmEmail = confirmEmailInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        String emptyField;
        boolean valid;

        if (TextUtils.isEmpty(name)) {
            emptyField = getString(R.string.name);
            valid = false;
        } else if (TextUtils.isEmpty(surname)) {
            emptyField = getString(R.string.surname);
            valid = false;
        } else if (TextUtils.isEmpty(email)) {
            emptyField = getString(R.string.email);
            valid = false;
        } else if (TextUtils.isEmpty(confirmEmail)) {
            emptyField = getString(R.string.repeat_email);
            valid = false;
        } else if (TextUtils.isEmpty(password)) {
            emptyField = getString(R.string.password);
            valid = false;
        } else if (TextUtils.isEmpty(confirmPassword)) {
            emptyField = getString(R.string.repeat_password);
            valid = false;
        } else {
            emptyField = "";
            valid = true;
        }
        if (!valid) {
            String missingFieldMessage = getString(R.string.message_missing_field, emptyField);
            Toast.makeText(getActivity(), missingFieldMessage, Toast.LENGTH_LONG).show();
        }
        return valid;
    }

    /**
     * Runs only after isComplete succeeded, so every field here is non-empty; each check returns
     * at the first failure with its own toast.
     */
    private boolean isValid() {
        String email = emailInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        String confirmEmail = confirmEmailInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        // The email must pass the strict format check in Utils before the two email fields are
        // compared.
        if (!Utils.getInstance(getActivity()).isStrictlyValidEmailAddress(email)) {
            String message = getString(R.string.message_invalid_field, getString(R.string.email));
            try {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        } else if (!email.equals(confirmEmail)) {
            try {
                Toast.makeText(getActivity(), R.string.message_emails_not_equal, Toast.LENGTH_LONG).show();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            return false;
        } else if (!password.equals(confirmPassword)) {
            try {
                Toast.makeText(getActivity(), R.string.message_passwords_not_equal, Toast.LENGTH_LONG).show();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            return false;
        } else if (!eulaCheckbox.isChecked() || !privacyCheckbox.isChecked()) {
            try {
                Toast.makeText(getActivity(), R.string.message_accept_eula_and_privacy, Toast.LENGTH_LONG).show();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }
}
