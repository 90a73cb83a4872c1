/*
 * Runs the login activity against a local web service that starts before each test and stops after
 * it. Tests move through the screens with click(), which performs a click and then settles once.
 * They type into fields through Screens and read feedback from the latest toast. The sign-up test
 * walks the form's checks in order (missing surname, invalid email, unchecked agreements) before a
 * complete form creates the account. The log-in test first fails with a wrong password, and the
 * reset test checks that the password stored on the service has changed.
 */
package com.torritix.myetraining.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.v2.dashboard.DashboardControllerActivity;
import com.torritix.myetraining.v2.login.LoginControllerActivity;
import com.torritix.myetraining.v2.login.LoginFragment;
import com.torritix.myetraining.v2.login.ResetPasswordFragment;
import com.torritix.myetraining.v2.login.SignupFragment;
import com.torritix.myetraining.v3.login.AgreementFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign up, log in and reset the password on the login screens, against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Created fresh in setUp for each test, after the service has started.
     */
    private LoginControllerActivity activity;

    @Before
    public void setUp() throws Exception {
        Screens.startServer();
        activity = Robolectric.buildActivity(LoginControllerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Screens.stopServer();
    }

    /**
     * Performs the click, then settles once so the resulting work runs before any check.
     */
    private void click(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        Screens.waitFor(() -> true);
    }

    /**
     * Text of the most recent toast; it can be null before any toast has shown.
     */
    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void signUpChecksTheFormThenCreatesTheAccountAndOpensTheDashboard() throws Exception {
        // Sign-up is reached from the start screen's container, not from the log-in form.
        click(activity.findViewById(R.id.login_container), R.id.account_signup_button);
        View form = Screens.shown(activity, SignupFragment.class).getView();

        // the licence opens from the form and closes back to it
        click(form, R.id.eula_info_button);
        Screens.waitFor(() -> Screens.shown(activity, AgreementFragment.class) != null);
        click(Screens.shown(activity, AgreementFragment.class).getView(), R.id.close_button);
        form = Screens.shown(activity, SignupFragment.class).getView();

        Screens.type(form, R.id.name_input, "Anna");
        click(form, R.id.signup_signup_button);
        // Only the name is filled, and the toast names the surname as the missing field.
        assertEquals(activity.getString(R.string.message_missing_field, activity.getString(R.string.surname)), toast());

        Screens.type(form, R.id.surname_input, "Rider");
        // The same incomplete address goes in both email fields so they match, and the format
        // check is the only one that fails.
        Screens.type(form, R.id.email_input, "anna@");
        Screens.type(form, R.id.confirm_email_input, "anna@");
        Screens.type(form, R.id.password_input, "secret1");
        Screens.type(form, R.id.confirm_password_input, "secret1");
        click(form, R.id.signup_signup_button);
        assertEquals(activity.getString(R.string.message_invalid_field, activity.getString(R.string.email)), toast());

        Screens.type(form, R.id.email_input, "anna@example.com");
        Screens.type(form, R.id.confirm_email_input, "anna@example.com");
        click(form, R.id.signup_signup_button);
        // The details are valid but the boxes are unchecked, so the agreements are the last thing
        // refused.
        assertEquals(activity.getString(R.string.message_accept_eula_and_privacy), toast());

        ((CheckBox) form.findViewById(R.id.eula_checkbox)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.privacy_checkbox)).setChecked(true);
        click(form, R.id.signup_signup_button);

        Intent next = Screens.waitForStartedActivity(activity);
        assertEquals(DashboardControllerActivity.class.getName(), next.getComponent().getClassName());
        // The account is stored in the local database, and its id is saved in the default
        // preferences as USER_ID.
        User stored = UserHelper.getInstance(activity).getUser("anna@example.com");
        assertNotNull(stored);
        assertEquals(stored.getId(), PreferenceManager.getDefaultSharedPreferences(activity)
                .getLong(Constants.SharedPreferences.USER_ID, 0));
        JSONObject account = Screens.account("anna@example.com");
        assertEquals("Anna", account.getString("firstName"));
        // Both agreements accepted in the form are recorded on the service.
        assertEquals(2, account.getJSONArray("acceptedContracts").length());
    }

    @Test
    public void logInRefusesAWrongPasswordThenOpensTheDashboard() throws Exception {
        Screens.register("bob@example.com", "Bob");
        click(activity.findViewById(R.id.login_container), R.id.account_login_button);
        View form = Screens.shown(activity, LoginFragment.class).getView();

        Screens.type(form, R.id.username_input, "bob@example.com");
        Screens.type(form, R.id.password_input, "wrong");
        click(form, R.id.login_login_button);
        // Waits for the wrong-credentials toast instead of asserting at once, since the refusal
        // comes back through the service.
        Screens.waitFor(() -> activity.getString(R.string.message_login_wrong_credentials).equals(toast()));

        // The right password, the one accounts made by register get.
        Screens.type(form, R.id.password_input, Screens.PASSWORD);
        click(form, R.id.login_login_button);
        Intent next = Screens.waitForStartedActivity(activity);
        assertEquals(DashboardControllerActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(UserHelper.getInstance(activity).getUser("bob@example.com"));
    }

    @Test
    public void resetPasswordSendsANewOne() throws Exception {
        Screens.register("carl@example.com", "Carl");
        click(activity.findViewById(R.id.login_container), R.id.account_login_button);
        View form = Screens.shown(activity, LoginFragment.class).getView();
        Screens.type(form, R.id.username_input, "carl@example.com");
        // The username typed before opening the reset screen is the address the success message
        // later names.
        click(form, R.id.login_question_mark);

        View reset = Screens.shown(activity, ResetPasswordFragment.class).getView();
        click(reset, R.id.reset_password_reset_button);
        // Waits for any non-empty toast, then checks that it is the success message.
        Screens.waitFor(() -> toast() != null && !toast().isEmpty());
        assertEquals(activity.getString(R.string.message_password_recovered, "carl@example.com"), toast());
        // The password stored on the service no longer equals the original one.
        assertTrue(!Screens.PASSWORD.equals(Screens.account("carl@example.com").getString("password")));
    }
}
