package com.torritix.myetraining.network.ws;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.stub.server.WsStubServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Test support: the web service stand-in on the port of Constants.Url.WS, fresh app singletons, a
 * wait that runs the main looper, the stand-in's test-only admin calls, and a check that views get
 * room on a 1080x1920 screen.
 */
public final class StubWs {

    private StubWs() {
    }

    /** Starts the stand-in with the data in stubs/server-data and clears the app's singletons. */
    public static void start() throws Exception {
        int port = new URL(Constants.Url.WS).getPort();
        WsStubServer.start(port, new File("stubs/server-data"));
        TestDatabase.reset();
        for (Class<?> c : Arrays.asList(WsFacade.class, WsUtils.class)) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    public static void stop() {
        WsStubServer.stop();
        try {
            TestDatabase.reset();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the views' window out at 1080x1920; each view gets a size and lies inside the screen. */
    public static void assertOnScreen(View... views) {
        View screen = views[0].getRootView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        for (View view : views) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            if (view.getHeight() <= 0 || at[1] + view.getHeight() > 1920
                    || view.getWidth() <= 0 || at[0] < 0 || at[0] + view.getWidth() > 1080) {
                throw new AssertionError("not on screen: " + view);
            }
        }
    }

    /** Calls a test-only admin endpoint; the reply's JSON text. */
    public static String admin(String method, String pathAndQuery, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.Url.WS + pathAndQuery).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        if (status >= 400) {
            throw new AssertionError(status + " " + out);
        }
        return out.toString("UTF-8");
    }

    /** What the stand-in holds for a user (password, uploads, settings...). */
    public static JSONObject account(String email) throws Exception {
        return new JSONObject(admin("GET", "/admin/users?email=" + email, null));
    }

    public static JSONArray helpdesk() throws Exception {
        return new JSONArray(admin("GET", "/admin/helpdesk", null));
    }
}
