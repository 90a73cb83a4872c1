/*
 * Exercises the dashboard activity against a local web service that each test starts and tearDown
 * stops. Each test registers an account and records acceptance of contracts 1 and 2 on the
 * service. It then stores the user locally and opens the dashboard. The steps click list rows and
 * check which activity each starts, open and close the changelog, or follow the first-access path
 * through the subscription choice and the acceptance of changed terms. The third test starts the
 * service with startServerOnCopy and edits contracts.json in the data directory it returns, so the
 * stored acceptance falls behind the current terms version.
 */
package com.torritix.myetraining.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.dashboard.ChangelogFragment;
import com.torritix.myetraining.v2.dashboard.DashboardControllerActivity;
import com.torritix.myetraining.v2.dashboard.MainFragment;
import com.torritix.myetraining.v2.navigation.NavigationDrawerFragment;
import com.torritix.myetraining.v2.premium.PremiumControllerActivity;
import com.torritix.myetraining.v3.dashboard.AgreementAcceptFragment;
import com.torritix.myetraining.v3.dashboard.SubscriptionActivateModeFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/** The dashboard: its training modes, the navigation drawer, the changelog and the first-access screens. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @After
    public void tearDown() {
        // Runs after every test, including the one that started the service with
        // startServerOnCopy.
        Screens.stopServer();
    }

    /**
     * Builds and sets up the activity with the given intent, then settles once before the test
     * looks at its fragments.
     */
    private DashboardControllerActivity open(Intent intent) throws Exception {
        DashboardControllerActivity activity = Robolectric.buildActivity(DashboardControllerActivity.class, intent).setup().get();
        // A condition that is already true, used here and elsewhere as a single settle step after
        // an action.
        Screens.waitFor(() -> true);
        return activity;
    }

    /**
     * Records acceptance of contracts 1 and 2 for the account on the service, before the user is
     * stored locally.
     */
    private void acceptAll(String email) throws Exception {
        Screens.call("POST", "/V7/users/me/contracts/1", "{}", email);
        Screens.call("POST", "/V7/users/me/contracts/2", "{}", email);
    }

    /** Clicks every row of the list and returns the screens they opened (one each). */
    private Set<String> clickAll(DashboardControllerActivity activity, RecyclerView list, int skip) throws Exception {
        // A set of class names, so duplicates collapse; a size equal to the number of rows clicked
        // means each row opened a different activity.
        Set<String> opened = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A skip of -1 matches no index, so every row is clicked.
            if (i == skip) {
                continue;
            }
            // Scrolling binds the row first; findViewHolderForAdapterPosition returns null for a
            // row that is not laid out.
            list.scrollToPosition(i);
            Screens.waitFor(() -> true);
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
            // The activity the click started; its class name is what gets counted.
            Intent next = Screens.waitForStartedActivity(activity);
            opened.add(next.getComponent().getClassName());
        }
        return opened;
    }

    @Test
    public void eachTrainingModeAndEachDrawerEntryOpensItsScreen() throws Exception {
        Screens.startServer();
        Screens.register("dana@example.com", "Dana");
        acceptAll("dana@example.com");
        Screens.storedUser("dana@example.com", 1, Screens.configured(), true);
        DashboardControllerActivity activity = open(new Intent());
        // the user's database stays private: no copy in the shared Downloads
        assertFalse(new File(Utils.getInstance(activity).getStorageDir(Environment.DIRECTORY_DOWNLOADS), "met_database.db").exists());

        RecyclerView modes = Screens.shown(activity, MainFragment.class).getView().findViewById(R.id.main_recycler);
        int count = modes.getAdapter().getItemCount();
        // There are at least seven modes; the exact number is taken from the adapter, not fixed.
        assertTrue(count >= 7);
        assertEquals(count, clickAll(activity, modes, -1).size());

        NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        RecyclerView entries = drawer.getView().findViewById(R.id.navigation_drawer_recycler_view);
        // the first entry is the dashboard itself
        Set<String> opened = clickAll(activity, entries, 0);
        // Every entry except the skipped first one opens its own activity.
        assertEquals(entries.getAdapter().getItemCount() - 1, opened.size());
        assertTrue(opened.contains(PremiumControllerActivity.class.getName()));
    }

    @Test
    public void changelogShowsTheDocumentForThisVersion() throws Exception {
        Screens.startServer();
        Screens.register("eva@example.com", "Eva");
        acceptAll("eva@example.com");
        Screens.storedUser("eva@example.com", 1, Screens.configured(), true);
        DashboardControllerActivity activity = open(new Intent());

        // Opens the changelog by calling the activity's handler directly, not through a menu.
        activity.onViewJsonSelected();
        Screens.waitFor(() -> Screens.shown(activity, ChangelogFragment.class) != null);
        WebView page = Screens.shown(activity, ChangelogFragment.class).getView().findViewById(R.id.web_view);
        // The changelog is loaded as data, not from a URL, so the last loaded data holds the text.
        assertEquals("First release.", shadowOf(page).getLastLoadData().data);

        // The close button is looked up from the root view, not the WebView.
        page.getRootView().findViewById(R.id.close_button).performClick();
        Screens.waitFor(() -> Screens.shown(activity, ChangelogFragment.class) == null);
    }

    @Test
    public void firstAccessOffersTheSubscriptionAndAsksToAcceptTheNewTerms() throws Exception {
        // The data directory the service reads; its contracts.json is edited below while the
        // service runs.
        File data = Screens.startServerOnCopy();
        Screens.register("finn@example.com", "Finn");
        acceptAll("finn@example.com");
        // the terms change after they were accepted
        File contracts = new File(data, "contracts.json");
        String text = new String(Files.readAllBytes(contracts.toPath()), StandardCharsets.UTF_8);
        // Raises every "version": 2 in the file to 3 after the account accepted contracts 1 and 2,
        // so its accepted versions are now behind.
        Files.write(contracts.toPath(), text.replace("\"version\": 2", "\"version\": 3").getBytes(StandardCharsets.UTF_8));
        Screens.storedUser("finn@example.com", 1, Screens.configured(), false);

        Intent intent = new Intent();
        // With this extra the dashboard shows the subscription choice first.
        intent.putExtra(Constants.Extras.FIRST_ACCESS, true);
        DashboardControllerActivity activity = open(intent);

        Screens.waitFor(() -> Screens.shown(activity, SubscriptionActivateModeFragment.class) != null);
        // laid out at 1080x1920, each way to go on gets room on the screen
        StubWs.assertOnScreen(activity.findViewById(R.id.purchase_subscription_button),
                activity.findViewById(R.id.use_coupon_button), activity.findViewById(R.id.continue_trial_button));
        Screens.shown(activity, SubscriptionActivateModeFragment.class).getView()
                .findViewById(R.id.purchase_subscription_button).performClick();
        Intent next = Screens.waitForStartedActivity(activity);
        assertEquals(PremiumControllerActivity.class.getName(), next.getComponent().getClassName());
        // The purchase extra asks the premium screen to start on the purchase.
        assertTrue(next.getBooleanExtra(PremiumControllerActivity.EXTRA_OPEN_PURCHASE, false));

        Screens.waitFor(() -> Screens.shown(activity, AgreementAcceptFragment.class) != null);
        // the new terms' page, as the web service serves it
        WebView terms = Screens.shown(activity, AgreementAcceptFragment.class).getView().findViewById(R.id.web_view);
        // The address is the loopback host with the port taken from Constants.Url.WS.
        assertEquals("http://127.0.0.1:" + new URL(Constants.Url.WS).getPort() + "/files/contracts/terms.html",
                shadowOf(terms).getLastLoadedUrl());
        Screens.shown(activity, AgreementAcceptFragment.class).getView().findViewById(R.id.close_button).performClick();
        // Polls the service until some accepted record has acceptedVersion 3, meaning that closing
        // the terms page recorded acceptance of the new version.
        Screens.waitFor(() -> {
            JSONArray accepted = new JSONObject(Screens.call("GET", "/V7/users/me/contracts", null, "finn@example.com")).getJSONArray("records");
            for (int i = 0; i < accepted.length(); i++) {
                if (accepted.getJSONObject(i).getLong("acceptedVersion") == 3) {
                    return true;
                }
            }
            return false;
        });
        // Only after that does the agreement screen go away.
        Screens.waitFor(() -> Screens.shown(activity, AgreementAcceptFragment.class) == null);
    }
}
