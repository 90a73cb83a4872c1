/*
 * Robolectric tests of the profile page of UnifiedSettingsControllerActivity against the web
 * service run by StubWs. setUp starts the service, registers the account there, creates the local
 * user, opens the activity, moves one page forward with next_button and waits until the profile
 * list is bound and the remote name and country have arrived. The tests then edit fields and check
 * the result twice, in the local database through UserHelper and in the remote account through
 * StubWs.account. profile, field and shownFields look the views up again on each call, because
 * RecyclerView rebinds its rows and a kept view may by then belong to another row.
 */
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
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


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
        // Registered before the activity opens, so the remote account already exists when it loads
        // the user's data; create resets only the local database.
        SettingsTestRider.register();
        user = SettingsTestRider.create(app);
        activity = Robolectric.buildActivity(UnifiedSettingsControllerActivity.class).setup().get();
        idle();
        // the profile section, once the remote user data is in
        activity.findViewById(R.id.next_button).performClick();
        idle();
        // Waits for the list, the country row, a country code on the current user and the name
        // field holding the registered name, so each test starts from data returned by the web
        // service and not from an empty form; row throws while the list is missing, which waitFor
        // treats as not yet.
        waitFor(() -> profile() != null && row(profile(), activity.getString(R.string.country)) != null
                && activity.getCurrentUser().getCountryCode() != null
                && "Ann".contentEquals(field(activity.getString(R.string.name)).getText()));
    }

    @After
    public void tearDown() throws Exception {
        // The database is reset and the service stopped after each test, so the next setUp starts
        // both again from nothing.
        TestDatabase.reset();
        StubWs.stop();
    }

    private RecyclerView profile() {
        return activity.findViewById(R.id.recycler);
    }

    private EditText field(String title) {
        // Finds the row by its title text and returns its value_view; row lays the list out tall
        // first so the row is bound.
        return row(profile(), title).findViewById(R.id.value_view);
    }

    private static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The text fields the profile list shows now, by row title; the title and footer rows hide theirs. */
    private Map<String, EditText> shownFields() {
        Map<String, EditText> fields = new HashMap<>();
        // Reads only the attached children, not adapter positions, so the map holds just the rows
        // bound at the current scroll; rows whose value view is not an EditText or not shown are
        // skipped.
        for (int i = 0; i < profile().getChildCount(); i++) {
            View row = profile().getChildAt(i);
            View value = row.findViewById(R.id.value_view);
            if (value instanceof EditText && value.isShown()) {
                // Keyed by title text, so if two bound rows shared a title only the later one
                // would stay in the map.
                fields.put(((TextView) row.findViewById(R.id.title_view)).getText().toString(), (EditText) value);
            }
        }
        return fields;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void editedNameIsAskedAboutOnLeavingThenSavedAndTheTabShownAgainStillTakesInput() throws Exception {
        field(activity.getString(R.string.name)).setText("Anna");
        field(activity.getString(R.string.surname)).setText("Berg");
        // Typing into the fields alone must mark the profile data dirty, before anything is saved.
        assertTrue(activity.isProfileDataDirty());

        activity.findViewById(R.id.next_button).performClick();
        // Leaving the page with unsaved edits must raise a dialog; its positive button saves.
        AlertDialog ask = dialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save finishes asynchronously; the dirty flag clearing marks its end, after which
        // both the local and the remote copies are checked.
        waitFor(() -> !activity.isProfileDataDirty());

        assertEquals("Anna", UserHelper.getInstance(app).getUser(user.getId()).getName());
        // The remote account's JSON text must contain the new name as a quoted string.
        assertTrue(StubWs.account("rider@example.com").toString().contains("\"Anna\""));

        // shown again and scrolled down and back up, so its rows trade holders
        activity.findViewById(R.id.prev_button).performClick();
        // Back on the profile page the bound surname field must show the saved value; until that
        // row is bound, get returns null, and the exception that follows counts as not yet.
        waitFor(() -> "Berg".contentEquals(shownFields().get(activity.getString(R.string.surname)).getText()));
        List<String> readOnly = Arrays.asList(activity.getString(R.string.email), activity.getString(R.string.password));
        Set<String> seen = new HashSet<>();
        // Six scrolls of 400 pixels down and six back up make rows leave and re-enter the screen,
        // so holders get reused for other rows; every bound field must be enabled exactly when its
        // title is neither email nor password, which catches a reused holder keeping its previous
        // row's enabled state.
        for (int step = 0; step < 12; step++) {
            profile().scrollBy(0, step < 6 ? 400 : -400);
            idle();
            for (Map.Entry<String, EditText> field : shownFields().entrySet()) {
                assertEquals(field.getKey(), !readOnly.contains(field.getKey()), field.getValue().isEnabled());
                seen.add(field.getKey());
            }
        }
        assertEquals(7, seen.size()); // name, surname, email, password, address, city, ZIP code
        // After the scrolling, an edit made through a newly bound field plus submit_button must
        // still reach both the database and the web service.
        shownFields().get(activity.getString(R.string.name)).setText("Anne");
        activity.findViewById(R.id.submit_button).performClick();
        waitFor(() -> "Anne".equals(UserHelper.getInstance(app).getUser(user.getId()).getName()));
        assertTrue(StubWs.account("rider@example.com").toString().contains("\"Anne\""));
    }

    @Test
    public void passwordChangeNeedsTheOldPasswordAndReachesTheWebService() throws Exception {
        row(profile(), activity.getString(R.string.password_change_title)).performClick();
        AlertDialog change = dialog();
        ((EditText) change.findViewById(R.id.old_password_field)).setText("wrong");
        ((EditText) change.findViewById(R.id.new_password_field)).setText("secret2");
        ((EditText) change.findViewById(R.id.confirm_password_field)).setText("secret2");
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A wrong old password must leave the dialog showing.
        assertTrue(change.isShowing());

        ((EditText) change.findViewById(R.id.old_password_field)).setText("secret1");
        // Only the old password was corrected; the new and confirmation fields still hold secret2
        // from the first attempt.
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The local password changes asynchronously, so the test waits for it and then checks that
        // the remote account holds it too.
        waitFor(() -> "secret2".equals(UserHelper.getInstance(app).getUser(user.getId()).getPassword()));
        assertTrue(StubWs.account("rider@example.com").toString().contains("\"secret2\""));
    }

    @Test
    public void deletingTheAccountNeedsTheConfirmationWordThenLogsOut() throws Exception {
        // The click goes to the row's title_view, not to the row itself.
        row(profile(), activity.getString(R.string.button_delete_account)).findViewById(R.id.title_view).performClick();
        AlertDialog confirm = dialog();
        EditText input = confirm.findViewById(R.id.delete_account_input);
        // the dialog tells which word to type
        assertTrue(input.getHint().toString().contains(activity.getString(R.string.delete_account_placeholder_value)));
        // A word other than the one in the hint must leave the dialog showing.
        input.setText("no");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(confirm.isShowing());

        input.setText(activity.getString(R.string.delete_account_placeholder_value));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion ends by starting another activity; peek leaves the intent queued for
        // getNextStartedActivity below.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertEquals(LoginControllerActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The signed-in user's id must be gone from the default preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(Constants.SharedPreferences.USER_ID));
        boolean gone = false;
        // Counts as deleted only when StubWs.account fails with an AssertionError whose message
        // begins with 404; a returned account or any other message leaves gone false.
        try {
            StubWs.account("rider@example.com");
        } catch (AssertionError notFound) {
            gone = notFound.getMessage().startsWith("404");
        }
        assertTrue("account still on the web service", gone);
    }
}
