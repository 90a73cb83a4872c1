package com.torritix.myetraining.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import org.robolectric.RuntimeEnvironment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.DatabaseFacade;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.stub.server.WsStubServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * What the screen tests share: the web service stand-in, waiting for the app's background work,
 * a user stored as the app stores one, and the fragment on screen.
 */
final class Screens {

    static final String PASSWORD = "secret1";

    private Screens() {
    }

    /** The stand-in on the port the app calls, and fresh app singletons (StubWs). */
    static void startServer() throws Exception {
        StubWs.start();
    }

    /** Starts the stand-in on a copy of its data, which the test may change. */
    static File startServerOnCopy() throws Exception {
        final Path from = Paths.get("stubs/server-data");
        final Path to = Files.createTempDirectory("server-data");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
        StubWs.start();
        WsStubServer.start(new URL(Constants.Url.WS).getPort(), to.toFile());
        return to.toFile();
    }

    static void stopServer() {
        StubWs.stop();
    }

    /** Runs the main looper until the condition holds (the app's tasks run on real threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            Thread.sleep(20);
        }
    }

    static Intent waitForStartedActivity(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The added fragment of the class (a dialog too), among the activity's fragments and their children. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T added(FragmentManager manager, Class<T> clazz) {
        for (Fragment f : manager.getFragments()) {
            if (clazz.isInstance(f) && f.isAdded()) {
                return (T) f;
            }
            T child = f.isAdded() ? added(f.getChildFragmentManager(), clazz) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The visible fragment of the class, among the activity's fragments and their children. */
    static <T extends Fragment> T shown(FragmentActivity activity, Class<T> clazz) {
        return shown(activity.getSupportFragmentManager(), clazz);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T shown(FragmentManager manager, Class<T> clazz) {
        for (Fragment f : manager.getFragments()) {
            if (clazz.isInstance(f) && f.isVisible()) {
                return (T) f;
            }
            T child = f.isAdded() ? shown(f.getChildFragmentManager(), clazz) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Weight, birth date and a trainer: what the training screens ask for. */
    static Parameters configured() {
        Parameters parameters = new Parameters();
        parameters.setWeight(70);
        parameters.setBirthDate(new Date(0));
        parameters.setTrainerCode(2);
        return parameters;
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Makes the account on the web service, as a sign-up from another device would. */
    static long register(String email, String name) throws Exception {
        JSONObject body = new JSONObject();
        body.put("email", email);
        body.put("password", PASSWORD);
        body.put("firstName", name);
        body.put("lastName", "Rider");
        return new JSONObject(call("PUT", "/V3/user", body.toString(), null)).getLong("id");
    }

    /** What the web service holds about the account (its test-only view). */
    static JSONObject account(String email) throws Exception {
        return new JSONObject(call("GET", "/admin/users?email=" + email, null, null));
    }

    static String call(String method, String path, String body, String email) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.Url.WS + path).openConnection();
        c.setRequestMethod(method);
        if (email != null) {
            String auth = Base64.getEncoder().encodeToString((email + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
            c.setRequestProperty("Authorization", "Basic " + auth);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** A user that has logged in before: in the db, and its id in the preferences. */
    static User storedUser(String email, long wsId) {
        return storedUser(email, wsId, null, false);
    }

    /**
     * A stored user; with parameters (weight, age, trainer) it is configured for the tests that
     * need it, and licensed says whether it has a subscription of its own.
     */
    static User storedUser(String email, long wsId, Parameters parameters, boolean licensed) {
        Context context = RuntimeEnvironment.getApplication();
        User user = new User();
        if (licensed) {
            user.setLicence("SUBSCRIPTION_12M");
            user.setTermDate(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
            user.setPedalingAnalysisEnabled(true);
        }
        user.setUsername(email);
        user.setPassword(PASSWORD);
        user.setName("Anna");
        user.setSurname("Rider");
        user.setWsId(wsId);
        DatabaseFacade.getInstance(context).setupDatabaseForUser(user, parameters);
        DatabaseFacade.getInstance(context).markAsLogged(user);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();
        return user;
    }
}
