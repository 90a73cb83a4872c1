/*
 * Drives the profile screens end to end under Robolectric against the local web service that
 * Screens starts, then checks the result both on screen and on that service. Each test first gets
 * a registered account and a matching, configured and licensed user stored in the app, so every
 * screen opens as for a logged-in rider. The tests click real views, build the activities that
 * Robolectric only records as started, and feed results back by hand where one activity answers
 * another. Background work runs on real threads, so every check goes through Screens.waitFor,
 * which idles the main looper and polls until the condition holds or 15 s pass.
 */
package com.torritix.myetraining.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.activity.DeepLinkActivity;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Country;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.service.BadgeService;
import com.torritix.myetraining.stub.server.SportsSitesServer;
import com.torritix.myetraining.task.EnableGruppoTeachersTaskFragment;
import com.torritix.myetraining.v2.dashboard.DashboardControllerActivity;
import com.torritix.myetraining.v2.dialog.ProfileDialogFactory;
import com.torritix.myetraining.v2.login.LoginControllerActivity;
import com.torritix.myetraining.v2.profile.BadgeListFragment;
import com.torritix.myetraining.v2.profile.ChallengeStatsFragment;
import com.torritix.myetraining.v2.profile.ProfileController;
import com.torritix.myetraining.v2.profile.ProfileControllerActivity;
import com.torritix.myetraining.v2.profile.ProfileMainFragment;
import com.torritix.myetraining.v2.profile.SocialFragment;
import com.torritix.myetraining.v2.profile.UserBillingFragment;
import com.torritix.myetraining.v3.profile.ProfileGroupDisabledFragment;
import com.torritix.myetraining.v3.profile.ProfileGroupEnabledFragment;
import com.torritix.myetraining.v3.profile.ProfilePurchasesFragment;
import com.torritix.myetraining.v3.profile.QrCodeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/** The profile screens, reached from the navigation drawer, against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Used both as the stored user's username and as the Basic-auth identity in Screens.call and
     * Screens.account, so local and server state refer to the same account.
     */
    private static final String EMAIL = "gina@example.com";

    /**
     * The locally stored user; the first test compares the name on screen with this object's full
     * name.
     */
    private User user;

    /**
     * The order matters: the server must be up before register sends its PUT, and the id it
     * returns becomes the stored user's web service id, so the app's requests match the account.
     */
    @Before
    public void setUp() throws Exception {
        Screens.startServer();
        long wsId = Screens.register(EMAIL, "Gina");
        user = Screens.storedUser(EMAIL, wsId, Screens.configured(), true);
    }

    /**
     * Stopping the server after each test means the next setUp registers a new account on a
     * freshly started service.
     */
    @After
    public void tearDown() {
        Screens.stopServer();
    }

    /**
     * Robolectric does not show an activity that another one starts, so callers pass the recorded
     * intent here and the activity is built from it. The wait accepts either fragment because an
     * intent carrying EXTRA_FOR_RESULT, as in the picture test, leads straight to the billing
     * form.
     */
    private ProfileControllerActivity open(Intent intent) throws Exception {
        ProfileControllerActivity activity = Robolectric.buildActivity(ProfileControllerActivity.class, intent).setup().get();
        Screens.waitFor(() -> Screens.shown(activity, ProfileMainFragment.class) != null
                || Screens.shown(activity, UserBillingFragment.class) != null);
        return activity;
    }

    /**
     * Tabs are items of the segmented-control RecyclerView, chosen by adapter position. The item
     * must already be laid out, or findViewHolderForAdapterPosition returns null.
     */
    private void tab(ProfileControllerActivity activity, int position) throws Exception {
        RecyclerView selector = activity.findViewById(R.id.segmented_control);
        selector.findViewHolderForAdapterPosition(position).itemView.performClick();
        // A condition that is already true makes waitFor idle the main looper exactly once and
        // return, so the work posted by the click runs before the caller continues.
        Screens.waitFor(() -> true);
    }

    @Test
    public void profileFromTheDrawerShowsTheUserAndThePurchasesAndLogsOut() throws Exception {
        // Prepares receipt r1 on the service and then posts it as a subscription for EMAIL, so the
        // purchases tab later lists exactly one item.
        Screens.call("GET", "/admin/receipts?receipt=r1", null, null);
        Screens.call("POST", "/V3/user/subscription", "{\"receipt\":\"r1\",\"inAppItemCode\":\"SUB12\"}", EMAIL);
        // from the navigation drawer's user header
        DashboardControllerActivity dashboard = Robolectric.buildActivity(DashboardControllerActivity.class).setup().get();
        // Clicking the drawer's user header only records the profile intent on the dashboard;
        // waitForStartedActivity fetches it and open builds the profile from it.
        dashboard.findViewById(R.id.navigation_drawer_user_info).performClick();
        ProfileControllerActivity activity = open(Screens.waitForStartedActivity(dashboard));

        // The stored user is named Anna Rider, while the account was registered as Gina, so this
        // shows the header reads the local user, not the web service.
        assertEquals(user.getFullName(), ((TextView) activity.findViewById(R.id.name_view)).getText().toString());
        tab(activity, 1);
        // The fragment is looked up again on each poll because it may not exist yet right after
        // the tab switch, which is why the null checks are needed.
        Screens.waitFor(() -> {
            ProfilePurchasesFragment purchases = Screens.shown(activity, ProfilePurchasesFragment.class);
            RecyclerView list = purchases != null ? purchases.getView().findViewById(R.id.recycler) : null;
            return list != null && list.getAdapter().getItemCount() == 1;
        });

        // Logging out must both start the login screen and clear USER_ID; getLong falls back to 0,
        // so the check passes whether the key was removed or set to 0.
        activity.findViewById(R.id.logout_button).performClick();
        Intent next = Screens.waitForStartedActivity(activity);
        assertEquals(LoginControllerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getLong(Constants.SharedPreferences.USER_ID, 0));
    }

    @Test
    public void userDataAndACroppedPictureAreSaved() throws Exception {
        Intent intent = new Intent();
        // Opened for a result, the activity starts on the billing form and finishes with a result
        // code once the form is submitted, which the test checks at the end.
        intent.putExtra(ProfileControllerActivity.EXTRA_FOR_RESULT, true);
        ProfileControllerActivity activity = open(intent);
        View form = Screens.shown(activity, UserBillingFragment.class).getView();

        // the countries and, once one is picked, its provinces come from the web service
        Spinner countries = form.findViewById(R.id.country_input);
        // The countries arrive from the web service after the form shows, so the adapter is polled
        // until it holds at least two entries.
        Screens.waitFor(() -> countries.getAdapter().getCount() >= 2);
        // Stays -1 if no entry has code IT; when several match, the loop keeps the last one.
        int italy = -1;
        for (int i = 0; i < countries.getAdapter().getCount(); i++) {
            if ("IT".equals(((Country) countries.getAdapter().getItem(i)).getCode())) {
                italy = i;
            }
        }
        // Choosing a country is what starts loading its provinces, so the province wait below
        // depends on this selection.
        countries.setSelection(italy);
        Spinner provinces = form.findViewById(R.id.province_input);
        Screens.waitFor(() -> provinces.getAdapter().getCount() >= 2);
        // Position 1 is sure to exist because of the wait for at least two entries.
        provinces.setSelection(1);

        // the picture: picked, cropped square, handed back to the form
        form.findViewById(R.id.profile_image).performClick();
        // Clicking the picture does not crop anything here; Robolectric only records the
        // for-result start of the crop activity, which is then built from that same intent.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The file is 40 by 20 pixels, not square, and is written to the cache dir before the
        // cropper receives it.
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream os = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // The cropper first asks for an image for a result itself; answering that request with the
        // file's URI lets it finish, as the next assert checks.
        Intent pick = shadowOf(cropper).getNextStartedActivityForResult().intent;
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(cropper.isFinishing());
        // Sends the cropper's result code and data back to the profile as the answer to the
        // original crop request, closing the round trip that a real device would do by itself.
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        Screens.type(form, R.id.name_input, "Giovanna");
        Screens.type(form, R.id.address_input, "Via Roma 1");
        Screens.type(form, R.id.city_input, "Treviso");
        Screens.type(form, R.id.zip_code_input, "31100");
        form.findViewById(R.id.submit_button).performClick();

        // Submitting saves in the background; only then does the form finish the activity, so the
        // result code is read after the wait.
        Screens.waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The server must now hold the typed first name and an image, and the app's own stored
        // user must point to a picture file that exists on disk.
        assertEquals("Giovanna", Screens.account(EMAIL).getString("firstName"));
        assertTrue(Screens.account(EMAIL).getBoolean("hasImage"));
        User saved = UserHelper.getInstance(activity).getUser(EMAIL);
        assertTrue(new File(saved.getPicturePath()).exists());
    }

    @Test
    public void groupIsEnabledWithTeachersAndDisabledAndTheQrCodeShows() throws Exception {
        ProfileControllerActivity activity = open(new Intent());
        // Tab 2 is the group section; a new account has the group off, so the disabled fragment
        // shows first.
        tab(activity, 2);
        Screens.waitFor(() -> Screens.shown(activity, ProfileGroupDisabledFragment.class) != null);
        Screens.shown(activity, ProfileGroupDisabledFragment.class).getView().findViewById(R.id.button).performClick();
        // First waits for the server flag, then for the enabled fragment to replace the disabled
        // one; the QR image loads after that, so it gets its own wait.
        Screens.waitFor(() -> Screens.account(EMAIL).getBoolean("eliteGruppo"));
        Screens.waitFor(() -> Screens.shown(activity, ProfileGroupEnabledFragment.class) != null);
        ImageView qr = Screens.shown(activity, ProfileGroupEnabledFragment.class).getView().findViewById(R.id.qr_code);
        Screens.waitFor(() -> qr.getDrawable() != null);

        // only the second teacher
        Bundle teachers = ProfileController.Events.make(ProfileController.Events.ELITE_GRUPPO_TEACHERS_CONFIRMED);
        teachers.putBoolean(EnableGruppoTeachersTaskFragment.Keys.ALL_TEACHERS, false);
        teachers.putIntegerArrayList(EnableGruppoTeachersTaskFragment.Keys.ENABLED_TEACHERS_IDS, new ArrayList<>(Arrays.asList(2)));
        activity.handleEvent(teachers);
        // The teachers list is read with EMAIL's credentials until it holds both an enabled and a
        // disabled teacher, which proves the partial choice reached the server.
        Screens.waitFor(() -> {
            String list = Screens.call("GET", "/V4/teachers?page=0&elementsPerPage=10", null, EMAIL);
            return list.contains("\"enabled\":false") && list.contains("\"enabled\":true");
        });

        // once the group section has settled (no refresh running)
        Screens.waitFor(() -> activity.findViewById(R.id.progress_overlay).getVisibility() == View.GONE
                && Screens.shown(activity, ProfileGroupEnabledFragment.class) != null);
        Screens.shown(activity, ProfileGroupEnabledFragment.class).getView().findViewById(R.id.button).performClick();
        // The confirm dialog is found with added, not shown: being added is enough for a dialog
        // fragment.
        Screens.waitFor(() -> Screens.added(activity.getSupportFragmentManager(),
                ProfileGroupEnabledFragment.ConfirmDisableDialogFragment.class) != null);
        DialogFragment confirm = Screens.added(activity.getSupportFragmentManager(),
                ProfileGroupEnabledFragment.ConfirmDisableDialogFragment.class);
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button must turn the server's group flag back off.
        Screens.waitFor(() -> !Screens.account(EMAIL).getBoolean("eliteGruppo"));

        // The QR code screen has its own image, which also loads asynchronously, hence the wait on
        // its drawable.
        activity.findViewById(R.id.qr_code_button).performClick();
        Screens.waitFor(() -> Screens.shown(activity, QrCodeFragment.class) != null);
        ImageView code = Screens.shown(activity, QrCodeFragment.class).getView().findViewById(R.id.image_view);
        Screens.waitFor(() -> code.getDrawable() != null);
    }

    @Test
    public void badgesStatsAndTheStravaLinkShowWhatTheSitesHold() throws Exception {
        // the badges as the badge service aligns them
        Intent align = new Intent(Constants.Actions.ALIGN_BADGES);
        // Starts the badge service directly with the align action, startId 1, so the badges are
        // stored before the profile opens.
        Robolectric.buildService(BadgeService.class, align).create().startCommand(0, 1);
        ProfileControllerActivity activity = open(new Intent());

        activity.findViewById(R.id.badge_button).performClick();
        // Refreshing on each poll picks up badges stored after the list first loaded; the wait
        // ends when two are shown.
        Screens.waitFor(() -> {
            BadgeListFragment badges = Screens.shown(activity, BadgeListFragment.class);
            if (badges != null) {
                badges.refresh();
            }
            RecyclerView list = badges != null ? badges.getView().findViewById(R.id.badge_recycler) : null;
            return list != null && list.getAdapter().getItemCount() == 2;
        });
        // Back returns to the main profile view; waiting for the stats button confirms it is back
        // before clicking it.
        activity.onBackPressed();
        Screens.waitFor(() -> activity.findViewById(R.id.stats_button) != null);

        activity.findViewById(R.id.stats_button).performClick();
        // The stats screen counts as loaded only when its total reads 0, not just when the
        // fragment is visible.
        Screens.waitFor(() -> Screens.shown(activity, ChallengeStatsFragment.class) != null
                && "0".equals(((TextView) activity.findViewById(R.id.total_number_view)).getText().toString()));
        activity.onBackPressed();
        Screens.waitFor(() -> activity.findViewById(R.id.social_button) != null);

        // The sports sites server closes with the try block, and the property that points the
        // app's Strava URL at it is cleared in finally, so later tests are not affected.
        try (SportsSitesServer sites = new SportsSitesServer()) {
            System.setProperty("myetraining.strava.url", sites.url(SportsSitesServer.STRAVA));
            // These are the credentials the login post below sends.
            sites.addAccount("gina.rides@example.com", "pedal");
            activity.findViewById(R.id.social_button).performClick();
            Screens.waitFor(() -> Screens.shown(activity, SocialFragment.class) != null);
            RecyclerView portals = activity.findViewById(R.id.social_recycler);
            // Position 1 in the portals list opens the Strava connection; the one-pass wait lets
            // the confirm dialog get added before it is looked up.
            Screens.waitFor(() -> portals.findViewHolderForAdapterPosition(1) != null);
            portals.findViewHolderForAdapterPosition(1).itemView.performClick();
            Screens.waitFor(() -> true);
            DialogFragment connect = Screens.added(activity.getSupportFragmentManager(),
                    ProfileDialogFactory.PortalConfirmConnectionDialogFragment.class);
            ((AlertDialog) connect.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.waitFor(() -> activity.findViewById(R.id.social_web_view).getVisibility() == View.VISIBLE);

            // the browser part: the site's login form, whose answer is the app's deep link
            HttpURLConnection c = (HttpURLConnection) new URL(sites.url(SportsSitesServer.STRAVA) + "/oauth/authorize").openConnection();
            c.setInstanceFollowRedirects(false);
            c.setDoOutput(true);
            c.getOutputStream().write("email=gina.rides%40example.com&password=pedal&redirect_uri=myetrainingstrava%3A%2F%2Fcallback"
                    .getBytes(StandardCharsets.UTF_8));
            String callback = c.getHeaderField("Location");
            // Opens the deep-link activity with the callback as a VIEW intent, the way the system
            // would after the browser's redirect.
            Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(callback))).setup();

            // Linking is done once the stored user carries the Strava account's email; the web
            // view must then be hidden again.
            Screens.waitFor(() -> "gina.rides@example.com".equals(UserHelper.getInstance(activity).getUser(EMAIL).getStravaEmail()));
            assertEquals(View.GONE, activity.findViewById(R.id.social_web_view).getVisibility());
        } finally {
            System.clearProperty("myetraining.strava.url");
        }
    }
}
