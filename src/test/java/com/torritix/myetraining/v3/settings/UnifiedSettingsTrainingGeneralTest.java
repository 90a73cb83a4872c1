/*
 * Drives the settings activity from its first section with the next button, fills rows through
 * their dialogs and checks where each value lands. Weight, FTP and distance units go to the
 * rider's Parameters, while the pause switches and seconds go to the default shared preferences.
 * setUp builds a rider with SettingsTestRider and a fresh activity for every test, and tearDown
 * resets TestDatabase so no rider or parameters carry over. Each click is followed by idle()
 * before the list or the store is read again.
 */
package com.torritix.myetraining.v3.settings;

import static com.torritix.myetraining.v3.settings.SettingsScreens.enterNumber;
import static com.torritix.myetraining.v3.settings.SettingsScreens.idle;
import static com.torritix.myetraining.v3.settings.SettingsScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;

import com.torritix.myetraining.db.TestDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Training and general sections: each control stores its value where the trainings read it. */
@RunWith(RobolectricTestRunner.class)
public class UnifiedSettingsTrainingGeneralTest {

    private Application app;
    private User user;
    private UnifiedSettingsControllerActivity activity;

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        user = SettingsTestRider.create(app);
        activity = Robolectric.buildActivity(UnifiedSettingsControllerActivity.class).setup().get();
        idle();
    }

    /**
     * Advances one section. Two calls from the start reach the training section and three reach
     * the general one, as the tests below count them.
     */
    private void next() {
        activity.findViewById(R.id.next_button).performClick();
        idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    /**
     * Asks ParametersHelper again on each call instead of keeping an object, so every assertion
     * reads what the screen saved.
     */
    private Parameters stored() {
        return ParametersHelper.getInstance(app).getParameters(user.getId());
    }

    /**
     * idle() runs first so the dialog opened by the last click exists before the latest one is
     * taken. The cast expects it to be an AlertDialog.
     */
    private static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void trainingSectionStoresWeightAndFtp() {
        next();
        next();
        row(list(), activity.getString(R.string.set_your_weight)).performClick();
        enterNumber("72");
        row(list(), activity.getString(R.string.ftp_long)).findViewById(R.id.value_view).performClick();
        enterNumber("9999999999");   // too big: refused, the dialog stays open
        // The refusal shows message_incoherent_values as a toast. Because the dialog stayed open,
        // the next enterNumber types into that same dialog.
        assertEquals(activity.getString(R.string.message_incoherent_values), ShadowToast.getTextOfLatestToast());
        enterNumber("250");
        row(list(), activity.getString(R.string.button_save)).performClick();
        idle();

        assertEquals(72, stored().getWeight());
        assertEquals(250, stored().getFtp());
    }

    @Test
    public void generalSectionStoresUnitsAndAutomaticPause() {
        next();
        next();
        next();
        row(list(), activity.getString(R.string.distance_units)).performClick();
        AlertDialog units = dialog();
        // clickOnItem picks by position, so this relies on the MILES constant equalling the index
        // of miles in the dialog's list. The choice is stored only after the positive button.
        shadowOf(units).clickOnItem(Constants.DistanceUnits.MILES);
        units.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Constants.DistanceUnits.MILES, stored().getDistanceUnits());

        ((CompoundButton) row(list(), activity.getString(R.string.automatic_training_pause))
                .findViewById(R.id.switch_view)).setChecked(true);
        ((CompoundButton) row(list(), activity.getString(R.string.advancedsettings_autopause))
                .findViewById(R.id.switch_view)).setChecked(true);
        // This is a net one step up. With a start of 0 and a step of 1, the seconds go 0, 1, 2, 1,
        // which is the 1 asserted below. The row is looked up again before each click instead of
        // being kept.
        row(list(), activity.getString(R.string.advancedsettings_autopauseseconds)).findViewById(R.id.plus_button).performClick();
        idle();
        row(list(), activity.getString(R.string.advancedsettings_autopauseseconds)).findViewById(R.id.plus_button).performClick();
        idle();
        row(list(), activity.getString(R.string.advancedsettings_autopauseseconds)).findViewById(R.id.minus_button).performClick();
        idle();

        // The two switches and the seconds are checked in the default SharedPreferences, not in
        // Parameters. false and 0 are the values given when a key is missing.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(preferences.getBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_CALL, false));
        assertTrue(preferences.getBoolean(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE, false));
        assertEquals(1, preferences.getLong(Constants.SharedPreferences.AUTOMATIC_TRAINING_PAUSE_SECONDS, 0));
    }
}
