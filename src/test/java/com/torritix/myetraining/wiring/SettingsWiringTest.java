/*
 * Builds the unified settings activity over a test rider and checks that answers to its own
 * requests reach the part that asked. In one test, a location permission result restarts the
 * Bluetooth power scan in the pairing fragment. In the other, a number typed in the power offset
 * dialog lands in the rider's Parameters. Each test builds its own state, and tearDown resets
 * TestDatabase.
 */
package com.torritix.myetraining.wiring;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.sensor.bluetooth.BluetoothLeService;
import com.torritix.myetraining.v2.settings.PowerPairingFragment;
import com.torritix.myetraining.v2.settings.SettingsController;
import com.torritix.myetraining.v3.settings.SettingsScreens;
import com.torritix.myetraining.v3.settings.SettingsTestRider;
import com.torritix.myetraining.v3.settings.UnifiedSettingsControllerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The unified settings screen: answers to its own requests reach the part that asked. */
@RunWith(RobolectricTestRunner.class)
public class SettingsWiringTest {

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    /** The location permission asked for a Bluetooth power scan comes back to the power scan. */
    @Test
    public void aGrantedPermissionStartsThePowerScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reset here as well as in tearDown, so the rider is made in an empty database whatever
        // ran before.
        TestDatabase.reset();
        SettingsTestRider.create(app);
        // BLE is declared supported and the adapter enabled. Any bindService with this intent then
        // receives the binder of a BluetoothLeService set up by Robolectric, so the scan path can
        // reach the service.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent bind = new Intent(app, BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(bind));
        UnifiedSettingsControllerActivity activity = Robolectric.buildActivity(UnifiedSettingsControllerActivity.class).setup().get();
        SettingsScreens.idle();
        // The power_serial row opens a dialog first; dismissing it leaves the pairing fragment in
        // content_frame.
        SettingsScreens.clickRow(activity.findViewById(R.id.recycler), activity.getString(R.string.power_serial));
        ShadowAlertDialog.getLatestDialog().dismiss();
        SettingsScreens.idle();
        PowerPairingFragment pairing = (PowerPairingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // The event, with its device type set to Bluetooth, is handed to the activity directly.
        // After the looper runs, the shadow holds the permission request the activity made.
        Bundle event = SettingsController.Events.make(32);
        event.putInt(SettingsController.Keys.DEVICE_TYPE, Constants.SensorType.BLUETOOTH);
        activity.handleEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        View progress = pairing.getView().findViewById(R.id.progress);
        // Hidden first, so seeing it visible below can only come from the permission result.
        progress.setVisibility(View.GONE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The request code recorded with the request is sent back, which is how the result is
        // routed to the scan.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, progress.getVisibility());
    }

    @Test
    public void thePowerOffsetChosenInItsDialogIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        User user = SettingsTestRider.create(app);
        Parameters parameters = ParametersHelper.getInstance(app).getParameters(user.getId());
        // Set and stored before the activity is built, so the new screen starts from it.
        parameters.setPowerCTF(true);
        ParametersHelper.getInstance(app).updateParameters(parameters, user.getId());
        UnifiedSettingsControllerActivity activity = Robolectric.buildActivity(UnifiedSettingsControllerActivity.class).setup().get();
        SettingsScreens.idle();

        SettingsScreens.clickRow(activity.findViewById(R.id.recycler), activity.getString(R.string.power_offset));
        SettingsScreens.enterNumber("12");
        // Read from the database straight after enterNumber, with no save row clicked.
        assertEquals(12, ParametersHelper.getInstance(app).getParameters(user.getId()).getPowerOffset());
    }
}
