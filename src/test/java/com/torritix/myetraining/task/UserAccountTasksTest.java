/*
 * Runs the account task fragments end to end against the stub web service started for each test,
 * using TaskHostActivity to collect results. Each step builds an argument Bundle, adds a fresh
 * fragment, starts it through run and reads the recorded argument array by slot, so the assertions
 * depend on the slot layout the host uses for each callback name. The first test chains register,
 * login, data, image, password and delete on one account; the second covers a reused email, wrong
 * and stale passwords, and recovery.
 */
package com.torritix.myetraining.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.network.ws.WsException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The account jobs through the app's task fragments against the web service stand-in: register,
 * log in, recover and change the password, update and load user data and image, delete the account,
 * with a taken email and a wrong password as the errors the login screen handles.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAccountTasksTest {

    private static final String EMAIL = "rider@example.com";

    private TaskHostActivity host;

    @Before
    public void setUp() throws Exception {
        // Started before the activity is built and stopped after each test.
        StubWs.start();
        host = Robolectric.buildActivity(TaskHostActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        StubWs.stop();
    }

    private Object[] run(String result, java.util.function.Consumer<Bundle> task, Bundle args) throws Exception {
        // Removed first so a result left by an earlier run of the same task, such as a previous
        // login, is not taken as this run's answer.
        host.results.remove(result);
        task.accept(args);
        StubWs.await(() -> host.results.containsKey(result));
        return host.results.get(result);
    }

    private Object[] register(String email, String password) throws Exception {
        Bundle args = new Bundle();
        args.putString(RegisterTaskFragment.Keys.NAME, "Ann");
        args.putString(RegisterTaskFragment.Keys.SURNAME, "Rider");
        args.putString(RegisterTaskFragment.Keys.USERNAME, email);
        args.putString(RegisterTaskFragment.Keys.PASSWORD, password);
        // The method reference binds to the fragment added here, so every call uses a new
        // fragment; the email doubles as the username.
        return run("register", host.add(new RegisterTaskFragment())::execute, args);
    }

    private Object[] login(String email, String password) throws Exception {
        Bundle args = new Bundle();
        args.putString(LoginTaskFragment.Keys.USERNAME, email);
        args.putString(LoginTaskFragment.Keys.PASSWORD, password);
        return run("login", host.add(new LoginTaskFragment())::execute, args);
    }

    private Bundle userArgs(String key, User user) {
        Bundle args = new Bundle();
        args.putParcelable(key, user);
        return args;
    }

    @Test
    public void registerLogInChangeDataImageAndPasswordThenDeleteAccount() throws Exception {
        // Slot 0 is the user on success and null on failure.
        User registered = (User) register(EMAIL, "secret1")[0];
        assertNotNull(registered);
        assertEquals(EMAIL, registered.getUsername());
        assertEquals("Ann", registered.getName());
        assertTrue(registered.getWsId() > 0);

        Object[] login = login(EMAIL, "secret1");
        User user = (User) login[0];
        assertEquals(registered.getWsId(), user.getWsId());
        assertEquals("Rider", user.getSurname());

        Bundle data = userArgs(UpdateUserDataTaskFragment.Keys.USER, user);
        data.putString(UpdateUserDataTaskFragment.Keys.NAME, "Anna");
        data.putString(UpdateUserDataTaskFragment.Keys.SURNAME, "Rider");
        data.putString(UpdateUserDataTaskFragment.Keys.CITY, "Treviso");
        Object[] updated = run("updateUser", host.add(new UpdateUserDataTaskFragment())::execute, data);
        assertNull(updated[1]);
        User loaded = (User) run("userData", host.add(new GetUserDataTaskFragment())::execute,
                userArgs(GetUserDataTaskFragment.Keys.USER, user))[0];
        assertEquals("Anna", loaded.getName());
        assertEquals("Treviso", loaded.getCity());

        // A 4 by 4 bitmap saved as JPEG at quality 90 gives a real image file in the app's cache
        // dir.
        File picture = new File(host.getCacheDir(), "me.jpg");
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Bundle image = userArgs(UpdateProfileImageTaskFragment.Keys.USER, user);
        image.putSerializable(UpdateProfileImageTaskFragment.Keys.PICTURE, picture);
        assertEquals(picture, run("image", host.add(new UpdateProfileImageTaskFragment())::execute, image)[0]);
        // The stub's account record confirms the upload reached the server.
        assertTrue(StubWs.account(EMAIL).getBoolean("hasImage"));

        // The user carries the new password while the old one travels separately under
        // OLD_PASSWORD.
        user.setPassword("secret2");
        Bundle password = userArgs(UpdateUserPasswordTaskFragment.Keys.USER, user);
        password.putString(UpdateUserPasswordTaskFragment.Keys.OLD_PASSWORD, "secret1");
        assertEquals(true, run("password", host.add(new UpdateUserPasswordTaskFragment())::execute, password)[1]);
        assertNotNull(login(EMAIL, "secret2")[0]);

        assertEquals(true, run("delete", host.add(new DeleteAccountTaskFragment())::execute,
                userArgs(DeleteAccountTaskFragment.Keys.USER, user))[0]);
        // A failed login records null in slot 0, so deletion is confirmed by the login no longer
        // working.
        assertNull(login(EMAIL, "secret2")[0]);
    }

    @Test
    public void takenEmailWrongPasswordAndRecoveredPassword() throws Exception {
        register(EMAIL, "secret1");
        // Reuses the email; the failure records null then the error code, here 15.
        Object[] again = register(EMAIL, "other");
        assertNull(again[0]);
        assertEquals(15, again[1]);

        Object[] wrong = login(EMAIL, "nope");
        assertNull(wrong[0]);
        // Login failure slots are null, null, error code, HTTP status; 401 is the unauthorized
        // status.
        assertEquals(14, wrong[2]);
        assertEquals(401, wrong[3]);

        Bundle recover = new Bundle();
        recover.putString(RecoverPasswordTaskFragment.Keys.EMAIL, EMAIL);
        Object[] recovered = run("recover", host.add(new RecoverPasswordTaskFragment())::execute, recover);
        assertNull(recovered[1]);
        // Read from the stub's account record, since the app's callback receives only the email
        // and an error.
        String newPassword = StubWs.account(EMAIL).getString("password");
        assertFalse("secret1".equals(newPassword));
        assertNull(login(EMAIL, "secret1")[0]);
        assertNotNull(login(EMAIL, newPassword)[0]);

        // A stored password the server no longer takes: the update fails and the app is told.
        final boolean[] unauthorized = new boolean[1];
        LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                unauthorized[0] = true;
            }
        }, new IntentFilter(Constants.Actions.UNAUTHORIZED));
        User stale = (User) login(EMAIL, newPassword)[0];
        // The local user keeps the old password, so the update goes out with credentials the
        // server now refuses.
        stale.setPassword("secret1");
        Bundle data = userArgs(UpdateUserDataTaskFragment.Keys.USER, stale);
        data.putString(UpdateUserDataTaskFragment.Keys.NAME, "Anna");
        data.putString(UpdateUserDataTaskFragment.Keys.SURNAME, "Rider");
        WsException refused = (WsException) run("updateUser", host.add(new UpdateUserDataTaskFragment())::execute, data)[1];
        // Same error code as the wrong-password login, and the receiver has been triggered by the
        // time run returns.
        assertEquals(14, refused.getErrorCode());
        assertTrue(unauthorized[0]);

        // The same Bundle is reused; putString replaces the email.
        recover.putString(RecoverPasswordTaskFragment.Keys.EMAIL, "nobody@example.com");
        WsException unknown = (WsException) run("recover", host.add(new RecoverPasswordTaskFragment())::execute, recover)[1];
        // An unknown email comes back as HTTP 404 in the recorded WsException.
        assertEquals(404, unknown.getStatusCode());
    }
}
