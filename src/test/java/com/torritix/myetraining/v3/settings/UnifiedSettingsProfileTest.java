package com.torritix.myetraining.v3.settings;

import static com.torritix.myetraining.v3.settings.SettingsScreens.idle;
import static com.torritix.myetraining.v3.settings.SettingsScreens.row;
import static com.torritix.myetraining.v3.settings.SettingsScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.v2.login.LoginControllerActivity;

import com.torritix.myetraining.db.TestDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/** The profile section of the unified settings screen, with password change and account deletion. */
@RunWith(RobolectricTestRunner.class)
public class UnifiedSettingsProfileTest {

    private Application app;
    private User user;
    private UnifiedSettingsControllerActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StubWs.start();
        SettingsTestRider.register();
        user = SettingsTestRider.create(app);
        activity = Robolectric.buildActivity(UnifiedSettingsControllerActivity.class).setup().get();
        idle();
        // the profile section, once the remote user data is in
        activity.findViewById(R.id.next_button).performClick();
        idle();
        waitFor(() -> profile() != null && row(profile(), activity.getString(R.string.country)) != null
                && activity.getUser_2().getCountryCode() != null);
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
        StubWs.stop();
    }

    private RecyclerView profile() {
        return activity.findViewById(R.id.recycler);
    }

    private EditText field(String title) {
        return row(profile(), title).findViewById(R.id.value_view);
    }

    private static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void editedNameIsAskedAboutOnLeavingThenSavedLocallyAndRemotely() throws Exception {
        field(activity.getString(R.string.name)).setText("Anna");
        assertTrue(activity.isProfileDataDirty());

        activity.findViewById(R.id.next_button).performClick();
        AlertDialog ask = dialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !activity.isProfileDataDirty());

        assertEquals("Anna", UserHelper.getInstance(app).getUser(user.getId()).getName());
        assertTrue(StubWs.account("rider@example.com").toString().contains("\"Anna\""));
    }

    @Test
    public void passwordChangeNeedsTheOldPasswordAndReachesTheWebService() throws Exception {
        row(profile(), activity.getString(R.string.password_change_title)).performClick();
        AlertDialog change = dialog();
        ((EditText) change.findViewById(R.id.old_password_field)).setText("wrong");
        ((EditText) change.findViewById(R.id.new_password_field)).setText("secret2");
        ((EditText) change.findViewById(R.id.confirm_password_field)).setText("secret2");
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(change.isShowing());

        ((EditText) change.findViewById(R.id.old_password_field)).setText("secret1");
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "secret2".equals(UserHelper.getInstance(app).getUser(user.getId()).getPassword()));
        assertTrue(StubWs.account("rider@example.com").toString().contains("\"secret2\""));
    }

    @Test
    public void deletingTheAccountNeedsTheConfirmationWordThenLogsOut() throws Exception {
        row(profile(), activity.getString(R.string.button_delete_account)).findViewById(R.id.title_view).performClick();
        AlertDialog confirm = dialog();
        EditText input = confirm.findViewById(R.id.delete_account_input);
        // the dialog tells which word to type
        assertTrue(input.getHint().toString().contains(activity.getString(R.string.delete_account_placeholder_value)));
        input.setText("no");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(confirm.isShowing());

        input.setText(activity.getString(R.string.delete_account_placeholder_value));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertEquals(LoginControllerActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(Constants.SharedPreferences.USER_ID));
        boolean gone = false;
        try {
            StubWs.account("rider@example.com");
        } catch (AssertionError notFound) {
            gone = notFound.getMessage().startsWith("404");
        }
        assertTrue("account still on the web service", gone);
    }
}
