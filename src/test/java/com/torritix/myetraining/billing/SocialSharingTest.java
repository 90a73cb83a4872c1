/*
 * Exercises the four sharing clients end to end: Facebook through a started share activity, and
 * Strava, TrainingPeaks and MapMyRide through a WebView login that browserLogin completes against
 * a local server, followed by an upload whose bytes are read back from that server. setUp points
 * each client at the server through system properties and creates one user with a matching server
 * account, and tearDown undoes both. Asynchronous callbacks write into small arrays or lists,
 * which waitFor polls while pumping the main looper.
 */
package com.torritix.myetraining.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.R;
import com.torritix.myetraining.activity.DeepLinkActivity;
import com.torritix.myetraining.db.StatisticsHelper;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.social.MapMyRideClient;
import com.torritix.myetraining.social.SharingClient;
import com.torritix.myetraining.social.StravaClient;
import com.torritix.myetraining.social.TrainingPeaksClient;
import com.torritix.myetraining.stub.server.SportsSitesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Sharing a training through the sharing clients, and linking the sports sites through their
 * browser login and uploading a training to them (stand-in sites on this machine).
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSharingTest {

    private Context context;
    private User user;
    /**
     * A local server that answers as all three sites; it records each upload per site, and the
     * tests read these back through uploads.
     */
    private SportsSitesServer sites;
    /**
     * The plain host activity that the clients start intents from and build their WebViews on.
     */
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clearing the database first makes the statistics row count in the Facebook test start at
        // zero.
        TestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
        user = new User();
        user.setUsername("rider@example.com");
        UserHelper.getInstance(context).createUser(user);
        sites = new SportsSitesServer();
        // This email and password must match what browserLogin posts; the MapMyRide test shows
        // that any other password gets no redirect.
        sites.addAccount("rider@example.com", "s3cret");
        // Each client finds its site through one of these properties. tearDown clears them, so no
        // later test sees the address of the closed server.
        System.setProperty("myetraining.strava.url", sites.url(SportsSitesServer.STRAVA));
        System.setProperty("myetraining.trainingpeaks.url", sites.url(SportsSitesServer.TRAINING_PEAKS));
        System.setProperty("myetraining.mapmyride.url", sites.url(SportsSitesServer.MAP_MY_RIDE));
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
        sites.close();
        System.clearProperty("myetraining.strava.url");
        System.clearProperty("myetraining.trainingpeaks.url");
        System.clearProperty("myetraining.mapmyride.url");
    }

    @Test
    public void sharingOnFacebookPostsTheMessageAndCountsTheShare() {
        SharingClient facebook = SharingClient.DefaultFactory.getInstance().createFacebookClient(activity, user);
        facebook.publish("I rode 42 km today");

        // publish starts the share as an activity for result, and its request code is fed back
        // below as if the chooser had returned RESULT_OK.
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, share.intent.getAction());
        // Only a prefix is checked, so the client may append text after the message.
        assertTrue(share.intent.getStringExtra(Intent.EXTRA_TEXT).startsWith("I rode 42 km today"));
        facebook.onActivityResult(share.requestCode, Activity.RESULT_OK, new Intent());
        assertEquals(context.getString(R.string.message_facebook_posted), ShadowToast.getTextOfLatestToast());

        // The successful result must leave exactly one row waiting to be sent, of the Facebook
        // share type.
        List<Statistics.Row> rows = StatisticsHelper.getInstance(context).getStatisticRowsToSend(user.getId());
        assertEquals(1, rows.size());
        assertEquals(Statistics.Row.TYPE_SHARED_WITH_FACEBOOK, rows.get(0).getType());
    }

    @Test
    public void stravaLinkThroughTheBrowserAndTcxUploadReachTheSite() throws Exception {
        // Slot 0 holds the marker "started" and then the integer result, and slot 1 holds the
        // token. Arrays let the anonymous delegate write values that the test thread reads.
        final Object[] login = new Object[2];
        WebView webView = new WebView(activity);
        StravaClient.getInstance().login(webView, activity, new StravaClient.LoginDelegate() {
            @Override
            public void onStravaLoginStarted() {
                login[0] = "started";
            }

            @Override
            public void onStravaLoginCompleted(int result, StravaClient.Token token) {
                login[0] = result;
                login[1] = token;
            }
        });
        // The URL last loaded in the WebView is the site's authorize page; browserLogin signs in
        // there and returns the redirect that carries the code.
        String redirect = browserLogin(shadowOf(webView).getLastLoadedUrl(), "s3cret");
        // the browser follows the redirect to the app's link, which the system hands to DeepLinkActivity
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        // Returning true means the client handed the link off, and the activity it started must
        // carry the redirect unchanged as its data.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(redirect), link.getData());
        // Creating DeepLinkActivity with that intent hands the code back to the client. The login
        // finishes asynchronously, hence the wait.
        Robolectric.buildActivity(DeepLinkActivity.class, link).create();
        // A result of 1 also ends the wait, so a failed login fails the assertions below at once
        // instead of after the timeout.
        waitFor(() -> login[1] != null || Integer.valueOf(1).equals(login[0]));

        StravaClient.Token token = (StravaClient.Token) login[1];
        assertEquals(0, login[0]);
        assertEquals("rider@example.com", token.getAthleteEmail());

        File tcx = tcxFile();
        // -1 means no callback yet; waitFor stops at the first non-negative result.
        final int[] upload = {-1};
        StravaClient.UploadDelegate delegate = new StravaClient.UploadDelegate() {
            @Override
            public void onStravaUploadStarted() {
            }

            @Override
            public void onStravaUploadCompleted(int result) {
                upload[0] = result;
            }
        };
        StravaClient.getInstance().uploadTcx(token.getAccessToken(), tcx, delegate);
        waitFor(() -> upload[0] >= 0);
        assertEquals(0, upload[0]);
        assertEquals(1, sites.uploads(SportsSitesServer.STRAVA).size());
        // The site must hold exactly the bytes of the file that was passed in.
        assertArrayEquals(Files.readAllBytes(tcx.toPath()), sites.uploads(SportsSitesServer.STRAVA).get(0).data);

        // the same training again is reported as a duplicate
        upload[0] = -1;
        StravaClient.getInstance().uploadTcx(token.getAccessToken(), tcx, delegate);
        // Without the reset to -1 above, this wait would end at once on the first upload's 0.
        waitFor(() -> upload[0] >= 0);
        assertEquals(3, upload[0]);
    }

    @Test
    public void trainingPeaksUploadRefreshesAnExpiredToken() throws Exception {
        // Collects every callback in arrival order: the login result, then the refreshed token,
        // then "upload " followed by the upload result.
        final List<Object> events = new ArrayList<>();
        WebView webView = new WebView(activity);
        TrainingPeaksClient client = TrainingPeaksClient.getInstance();
        client.login(webView, new TrainingPeaksClient.LoginDelegate() {
            @Override
            public void onTrainingPeaksLoginStarted() {
            }

            @Override
            public void onTrainingPeaksLoginCompleted(int result, TrainingPeaksClient.Token token) {
                events.add(result);
            }
        });
        String redirect = browserLogin(shadowOf(webView).getLastLoadedUrl(), "s3cret");
        // Unlike the Strava test, no deep-link activity is built here; handing the redirect to the
        // WebView client alone completes the login.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        waitFor(() -> !events.isEmpty());
        assertEquals(0, events.get(0));

        // Invalidates the access token just issued, so the upload has to refresh it before
        // sending.
        sites.expireAccessTokens(SportsSitesServer.TRAINING_PEAKS);
        File tcx = tcxFile();
        client.uploadTcx("Morning ride", tcx, new TrainingPeaksClient.UploadDelegate() {
            @Override
            public void onTrainingPeaksUploadStarted() {
            }

            @Override
            public void onTrainingPeaksUploadCompleted(int result) {
                events.add("upload " + result);
            }

            @Override
            public void onTrainingPeaksTokenRefreshed(TrainingPeaksClient.Token token) {
                events.add(token);
            }
        });
        // Three events means the login result plus both upload callbacks. The assertions then fix
        // their order: the token comes before the upload result.
        waitFor(() -> events.size() == 3);
        assertTrue("the refreshed token is handed back", events.get(1) instanceof TrainingPeaksClient.Token);
        assertEquals("upload 0", events.get(2));
        assertArrayEquals(Files.readAllBytes(tcx.toPath()), sites.uploads(SportsSitesServer.TRAINING_PEAKS).get(0).data);
    }

    @Test
    public void mapMyRideLinkAndWorkoutUploadReachTheSite() throws Exception {
        // Holds the token on result 0 and the integer result otherwise, so the cast below fails
        // loudly after a failed login.
        final Object[] login = new Object[1];
        WebView webView = new WebView(activity);
        MapMyRideClient client = MapMyRideClient.getInstance();
        client.login(webView, new MapMyRideClient.LoginDelegate() {
            @Override
            public void onMapMyRideLoginStarted() {
            }

            @Override
            public void onMapMyRideLoginCompleted(int result, MapMyRideClient.Token token) {
                login[0] = result == 0 ? token : result;
            }
        });
        // A wrong password gets no 302 from the site, so browserLogin returns null. The same
        // authorize URL is then reused for the real sign-in.
        assertTrue(browserLogin(shadowOf(webView).getLastLoadedUrl(), "wrong") == null);
        String redirect = browserLogin(shadowOf(webView).getLastLoadedUrl(), "s3cret");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        waitFor(() -> login[0] != null);
        MapMyRideClient.Token token = (MapMyRideClient.Token) login[0];
        assertEquals("rider@example.com", token.getUserEmail());

        // A one-sample ride: the record carries a date, distance 1000 and duration 120, and its
        // sample is at time 60 with speed 36 and power 250.
        HistoryRecord record = new HistoryRecord();
        record.setDate(new Date());
        record.setDistance(1000);
        record.setDuration(120);
        HistoryRecord.Sample sample = new HistoryRecord.Sample();
        sample.setTime(60);
        sample.setSpeed(36);
        sample.setPower(250);
        final int[] upload = {-1};
        // Both the access and the refresh token are passed so the client can refresh on its own;
        // this test ignores the refreshed-token callback.
        client.upload(token.getAccessToken(), token.getRefreshToken(), record, "Evening ride", Arrays.asList(sample),
                new MapMyRideClient.UploadDelegate() {
                    @Override
                    public void onMapMyRideUploadStarted() {
                    }

                    @Override
                    public void onMapMyRideUploadCompleted(int result) {
                        upload[0] = result;
                    }

                    @Override
                    public void onMapMyRideTokenRefreshed(MapMyRideClient.Token refreshed) {
                    }
                });
        waitFor(() -> upload[0] >= 0);
        assertEquals(0, upload[0]);
        SportsSitesServer.Upload workout = sites.uploads(SportsSitesServer.MAP_MY_RIDE).get(0);
        assertEquals("Evening ride", workout.name);
        String json = new String(workout.data, StandardCharsets.UTF_8);
        // The speed pair is matched only up to a leading 10 for the sample whose speed was set to
        // 36, so any digits after it pass, while the power pair must match exactly. The JSON
        // itself is the failure message.
        assertTrue(json, json.contains("[60,10") && json.contains("[60,250]"));
    }

    /** The user signs in on the site's page: its form posts back and the site redirects with a code. */
    public static String browserLogin(String authorizeUrl, String password) throws Exception {
        // The authorize URL must carry a query with client_id and redirect_uri; without a '?' the
        // substring below throws.
        assertNotNull(authorizeUrl);
        HttpURLConnection page = (HttpURLConnection) new URL(authorizeUrl).openConnection();
        // GETs the login page first and requires its body to mention password, which fails the
        // test if the client loaded some other page.
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("password"));
        Uri uri = Uri.parse(authorizeUrl);
        // The form echoes client_id and redirect_uri from the authorize URL's query, so the site
        // redirects back to the client's own link. The email is fixed to the account made in
        // setUp.
        String form = "email=" + URLEncoder.encode("rider@example.com", "UTF-8") + "&password=" + password
                + "&client_id=" + URLEncoder.encode(uri.getQueryParameter("client_id"), "UTF-8")
                + "&redirect_uri=" + URLEncoder.encode(uri.getQueryParameter("redirect_uri"), "UTF-8");
        HttpURLConnection post = (HttpURLConnection) new URL(authorizeUrl.substring(0, authorizeUrl.indexOf('?'))).openConnection();
        // Redirects must not be followed, because the result is the Location header of the 302;
        // following it would try to load the app's link.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 302, such as the one a rejected password gets, yields null.
        return post.getResponseCode() == 302 ? post.getHeaderField("Location") : null;
    }

    /**
     * Each call rewrites the same cache file, ride.tcx, with a new nanoTime Id. Files from
     * separate calls therefore differ, while two uploads of one file send identical bytes.
     */
    private File tcxFile() throws Exception {
        File file = new File(context.getCacheDir(), "ride.tcx");
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TrainingCenterDatabase>"
                + "<Activities><Activity Sport=\"Biking\"><Id>" + System.nanoTime() + "</Id></Activity></Activities>"
                + "</TrainingCenterDatabase>\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times with a 20 ms sleep each, about 5 seconds, and idles the main
        // looper every round so that callbacks posted there run. The final check runs once more,
        // so a condition met in the last round still passes.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
