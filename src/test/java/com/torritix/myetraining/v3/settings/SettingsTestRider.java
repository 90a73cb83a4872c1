/*
 * Builds the settings tests' fixture: create wipes the test database, stores one user with fixed
 * age, FTP, maximum heart rate and trainer code through DatabaseFacade, and saves that user's id
 * in the default shared preferences as the signed-in user. pairFec and installAnt extend the
 * fixture for tests that need a paired trainer or an ANT radio, and register creates the same
 * account, with the same credentials, on the web service at Constants.Url.WS. create has to run
 * before pairFec, which reads the user's id and parameters row.
 */
package com.torritix.myetraining.v3.settings;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.db.ParametersHelper;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.db.TrainerHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Test fixture of the settings tests: a fresh database holding one signed-in user, who is also
 * registered on the stand-in web service when it runs.
 */
public final class SettingsTestRider {

    private SettingsTestRider() {
    }

    public static User create(Context context) throws Exception {
        // Reset first so no earlier test's rows remain and the user is the only one stored.
        TestDatabase.reset();
        User user = new User();
        user.setUsername("rider@example.com");
        user.setName("Ann");
        user.setSurname("Lee");
        user.setPassword("secret1");
        Parameters parameters = new Parameters();
        parameters.setAge(40);
        parameters.setFtp(200);
        parameters.setMaxHeartRate(180);
        parameters.setTrainerCode(2);
        DatabaseFacade.getInstance(context).setupDatabaseForUser(user, parameters);
        // The id written here is read back from the user after setupDatabaseForUser, so this step
        // has to follow it; commit writes synchronously, before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();
        return user;
    }

    /** Gives the rider the trainer of the shipped list with this code, paired over ANT+ FE-C at this address. */
    public static void pairFec(Context context, User user, int trainerCode, String address) {
        user.setTrainerId(TrainerHelper.getInstance(context).findByTrainerCode(trainerCode, user.getId()).getId());
        UserHelper.getInstance(context).updateUser(user);
        // Parameters are read back rather than built anew, so the age, FTP and other values stored
        // by create are kept and only the address and sensor type change.
        Parameters parameters = ParametersHelper.getInstance(context).getParameters(user.getId());
        parameters.setTrainerAddress(address);
        parameters.setTrainerSensorType(Constants.SensorType.ANT_FE);
        ParametersHelper.getInstance(context).updateParameters(parameters, user.getId());
    }

    /** A phone with an ANT radio and the ANT services installed, bound to the stand-in radio. */
    public static com.dsi.ant.AntRadio installAnt(android.app.Application app) {
        // The same radio object is returned to the test, which calls transmit on it, and
        // registered as the service bound for the ANT service component, so a bind to that
        // component reaches this instance.
        com.dsi.ant.AntRadio radio = new com.dsi.ant.AntRadio(8);
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(com.dsi.ant.AntRadio.SERVICE_COMPONENT, radio);
        org.robolectric.shadows.ShadowPackageManager pm = org.robolectric.Shadows.shadowOf(app.getPackageManager());
        // Declares the ANT system feature and installs the two service packages by name, so
        // package and feature checks on this device find them.
        pm.setSystemFeature(com.dsi.ant.AntSupportChecker.ANT_FEATURE, true);
        for (String name : new String[]{"com.dsi.ant.service.socket", "com.dsi.ant.plugins.antplus"}) {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = name;
            pm.installPackage(info);
        }
        return radio;
    }

    /** Registers the rider (from the US, male) on the stand-in web service (see StubWs). */
    public static void register() throws Exception {
        // PUT comes first and creates the account; the POST, sent with the same credentials, then
        // adds country and gender to it.
        send("PUT", "{\"email\":\"rider@example.com\",\"password\":\"secret1\",\"firstName\":\"Ann\",\"lastName\":\"Lee\"}");
        send("POST", "{\"countryCode\":\"US\",\"gender\":\"M\"}");
    }

    private static void send(String method, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Constants.Url.WS + "/V3/user").openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Basic authentication header: username and password joined by a colon, UTF-8 encoded,
        // then Base64, matching the credentials create stores locally.
        connection.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                .encodeToString("rider@example.com:secret1".getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any status of 300 or above aborts setup with the method and code, so a failed
        // registration shows up here and not later as a missing account.
        if (connection.getResponseCode() >= 300) {
            throw new IllegalStateException(method + " user: " + connection.getResponseCode());
        }
        connection.disconnect();
    }
}
