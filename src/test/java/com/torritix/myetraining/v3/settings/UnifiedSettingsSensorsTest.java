/*
 * Robolectric test that pairs heart rate, power and cadence sensors from the settings list of
 * UnifiedSettingsControllerActivity, playing each device through the AntRadio object installed by
 * SettingsTestRider. pair opens a sensor row, accepts the dialog that appears, then keeps calling
 * radio.transmit with the given device number, device type and transmission type until the scan
 * list shows an entry, picks the first entry and presses the given confirm control. The test then
 * reads the stored parameters back and expects each device number as the matching sensor's
 * address.
 */
package com.torritix.myetraining.v3.settings;

import static com.torritix.myetraining.v3.settings.SettingsScreens.idle;
import static com.torritix.myetraining.v3.settings.SettingsScreens.layout;
import static com.torritix.myetraining.v3.settings.SettingsScreens.row;
import static com.torritix.myetraining.v3.settings.SettingsScreens.waitForIdle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.dsi.ant.AntRadio;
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

import java.time.Duration;

/** Sensor rows of the trainer section: each kind is paired over ANT+ through a scan. */
@RunWith(RobolectricTestRunner.class)
public class UnifiedSettingsSensorsTest {

    /** ANT+ device type of heart rate. */
    private static final int HRM = 0x78;
    /** ANT+ device type of power. */
    private static final int PWR = 0x0B;
    /** ANT+ device type of cadence. */
    private static final int CAD = 0x7A;

    private Application app;
    private User user;
    private AntRadio radio;
    private UnifiedSettingsControllerActivity activity;

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The radio is installed before the activity is built, so it is already bound and declared
        // when the activity starts.
        radio = SettingsTestRider.installAnt(app);
        user = SettingsTestRider.create(app);
        activity = Robolectric.buildActivity(UnifiedSettingsControllerActivity.class).setup().get();
        idle();
    }

    /** Opens the row's pairing screen, picks ANT+, lets the device transmit and confirms it. */
    private void pair(String rowTitle, int deviceNumber, int deviceType, int transmissionType, int confirmId) {
        row(activity.findViewById(R.id.recycler), rowTitle).performClick();
        idle();
        AlertDialog type = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        type.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two seconds of looper time let the pairing screen open and its animations and delayed
        // posts run before the first broadcast.
        waitForIdle();
        RecyclerView devices = activity.findViewById(R.id.device_recycler);
        // the cadence scan alternates two channel kinds: the device keeps transmitting until found
        for (int i = 0; i < 80 && devices.getAdapter().getItemCount() == 0; i++) {
            // The payload is eight zero bytes; the assertions use only the device number.
            radio.transmit(deviceNumber, deviceType, transmissionType, new byte[8]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // The device list must be laid out before a holder exists at position 0.
        layout(devices);
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // The control that confirms the pairing differs by sensor kind, so its id is passed in.
        activity.findViewById(confirmId).performClick();
        waitForIdle();
    }

    @Test
    public void heartRatePowerAndCadenceSensorsArePairedFromAScan() {
        // Heart rate confirms with confirm_button, power and cadence with next_button; the three
        // device numbers differ so each stored address can be told apart.
        pair(activity.getString(R.string.hr_sensor_serial), 501, HRM, 1, R.id.confirm_button);
        pair(activity.getString(R.string.power_serial), 777, PWR, 5, R.id.next_button);
        pair(activity.getString(R.string.cadence_serial), 3030, CAD, 1, R.id.next_button);

        Parameters parameters = ParametersHelper.getInstance(app).getParameters(user.getId());
        // Each address is stored as the decimal text of the broadcast device number.
        assertEquals("501", parameters.getBeltAddress());
        assertEquals("777", parameters.getPowerAddress());
        assertEquals("3030", parameters.getCadenceAddress());
    }
}
