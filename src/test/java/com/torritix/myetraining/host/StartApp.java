/*
 * Starts the web service on the port of Constants.Url.WS, then walks the app from its launch
 * intent. Each activity is built and resumed, its decor view is drawn to a PNG, and the clock runs
 * forward two seconds. The activity it started next then becomes the one to build. The walk stops
 * after three activities or when none was started, and the server is stopped whether or not the
 * walk fails.
 */
package com.torritix.myetraining.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.stub.server.WsStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;

/**
 * The host's start of the app: the web service stand-in, then the launcher activity the manifest
 * names, the splash time, and a PNG of each screen shown (target/screens/&lt;activity&gt;.png).
 * Run: mvn -q -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Server data is read from stubs/server-data, relative to the working directory.
        WsStubServer.start(new URL(Constants.Url.WS).getPort(), new File("stubs/server-data"));
        try {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            // This is null if the manifest names no launcher activity, and the loop then never
            // runs.
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            // the launcher, then each screen it opens, a few at most
            for (int i = 0; i < 3 && intent != null; i++) {
                Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                // Work posted to the main looper runs before the screen is drawn.
                shadowOf(Looper.getMainLooper()).idle();
                screenshot(activity);
                System.out.println("On screen: " + activity.getClass().getName());
                // Advancing the paused clock two seconds lets delayed posts, such as a splash
                // screen's timed start, run before the next started activity is read.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                // This is null once nothing else was started, which ends the loop.
                intent = shadowOf(activity).getNextStartedActivity();
            }
        } finally {
            WsStubServer.stop();
        }
    }

    private static void screenshot(Activity activity) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The decor view is measured and laid out by hand at 1080 x 1920 before drawing; without
        // this it can have zero size.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class makes this draw real pixels into the bitmap.
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the directory already exists, and that result is ignored.
        dir.mkdirs();
        // Files are named by the activity's simple class name, so a screen shown twice overwrites
        // its PNG.
        try (FileOutputStream out = new FileOutputStream(new File(dir, activity.getClass().getSimpleName() + ".png"))) {
            // PNG is lossless, so the quality argument doesn't change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
