package com.torritix.myetraining.media;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsFacade;

/**
 * Test fixture of the video, challenge and history tests: riders registered on the web service
 * stand-in (started by StubWs.start()), the signed-in one also stored in the app's database.
 */
public final class MediaRider {

    public static final String PASSWORD = "secret1";

    private MediaRider() {
    }

    /** Registers a rider on the stand-in and logs in: the web service's user. */
    public static User remote(Context context, String email, String firstName) throws Exception {
        WsFacade ws = WsFacade.getInstance(context);
        ws.register(firstName, "Lee", email, PASSWORD, null);
        User user = ws.login(email, PASSWORD);
        user.setUsername(email);
        user.setPassword(PASSWORD);
        return user;
    }

    /** Registers a rider, stores it (trainer code 2) in the database and signs it in. */
    public static User signIn(Context context, String email) throws Exception {
        User user = remote(context, email, "Ann");
        Parameters parameters = new Parameters();
        parameters.setAge(40);
        parameters.setFtp(200);
        parameters.setMaxHeartRate(180);
        parameters.setTrainerCode(2);
        DatabaseFacade.getInstance(context).setupDatabaseForUser(user, parameters);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();
        return user;
    }
}
