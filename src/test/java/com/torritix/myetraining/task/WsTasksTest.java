/*
 * Drives each task fragment through TaskHostActivity against the StubWs server, with an account
 * registered and logged in before every test. The helper run clears a result key in host.results,
 * starts the task with its Bundle, waits until the host has recorded that key, and returns the
 * recorded callback values. Most tests then compare those values with what StubWs.account or
 * StubWs.helpdesk shows on the server side. Some tests change the shared user's password or stop
 * the server to reach the failure paths, and two reuse one fragment instance to check that it can
 * run again.
 */
package com.torritix.myetraining.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.torritix.myetraining.entities.Contract;
import com.torritix.myetraining.entities.Country;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Province;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.UpgradoTrainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.entities.WsTransaction;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.stub.server.WsStubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * The remaining task fragments of the user, contract, settings and support screens: each runs its
 * web service call against the stand-in and hands the result to its callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class WsTasksTest {

    /**
     * The account every test registers, logs in with, and looks up on the server through
     * StubWs.account.
     */
    private static final String EMAIL = "rider@example.com";

    private TaskHostActivity host;
    /**
     * Logged-in user returned by login; withUser puts this same object into task arguments, so
     * setPassword changes later calls.
     */
    private User user;

    @Before
    public void setUp() throws Exception {
        // The server is started before the activity is built and before register and login,
        // because setUp already calls it.
        StubWs.start();
        host = Robolectric.buildActivity(TaskHostActivity.class).setup().get();
        WsFacade ws = WsFacade.getInstance(host);
        // Registration comes before login so that login finds the account and returns a user that
        // carries its credentials.
        ws.register("Ann", "Rider", EMAIL, "secret", null);
        user = ws.login(EMAIL, "secret");
    }

    @After
    public void tearDown() {
        // Stops the server after every test, including the test that has already stopped
        // WsStubServer itself.
        StubWs.stop();
    }

    /**
     * Returns the values the task reported under the given key, read from host.results, where
     * element 0 is usually the main result.
     */
    private Object[] run(String result, Consumer<Bundle> task, Bundle args) throws Exception {
        // Clearing the key first stops a result left by an earlier run of the same task from
        // ending the wait at once; for example, the "issues" task runs three times in one test.
        host.results.remove(result);
        task.accept(args);
        // Blocks until the host has recorded the key, since the task finishes on another thread
        // after execute returns.
        StubWs.await(() -> host.results.containsKey(result));
        return host.results.get(result);
    }

    /**
     * Builds a fresh Bundle for each call, holding only the shared user under the task's own key.
     */
    private Bundle withUser(String key) {
        Bundle args = new Bundle();
        args.putParcelable(key, user);
        return args;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void contractTasksLoadAndAcceptContractsAndNewsletter() throws Exception {
        Bundle type = new Bundle();
        type.putString(LoadContractTaskFragment.Keys.TYPE, "PRIVACY");
        // host.add attaches the fragment and returns it, so execute runs on an attached fragment;
        // the PRIVACY contract comes back with id "2".
        Contract privacy = (Contract) run("contract", host.add(new LoadContractTaskFragment())::execute, type)[0];
        assertEquals("2", privacy.getId());
        List<Contract> all = (List<Contract>) run("contracts", host.add(new LoadContractsTaskFragment())::execute, new Bundle())[0];
        assertEquals(2, all.size());

        Parameters parameters = new Parameters();
        parameters.setModificationDate(new Date());
        parameters.setLocale(Locale.ENGLISH);
        Bundle accept = withUser(AcceptContractTaskFragment.Keys.USER);
        accept.putParcelable(AcceptContractTaskFragment.Keys.PARAMETERS, parameters);
        accept.putBoolean(AcceptContractTaskFragment.Keys.NEWSLETTER_ACCEPTED, true);
        // The accept task reports a Boolean first, and the server account must then hold both the
        // acceptance date and the newsletter flag.
        assertEquals(true, run("acceptContract", host.add(new AcceptContractTaskFragment())::execute, accept)[0]);
        JSONObject account = StubWs.account(EMAIL);
        assertTrue(account.has("contractsAcceptDate"));
        assertTrue(account.getBoolean("newsletter"));

        // Accepts the PRIVACY contract with id "2", so the user's contract list that follows holds
        // one entry at accepted version 1.
        ManageContractsTaskFragment.OperationInfo operation = new ManageContractsTaskFragment.OperationInfo();
        operation.setType("PRIVACY");
        operation.setId("2");
        Bundle manage = withUser(ManageContractsTaskFragment.Keys.USER);
        manage.putParcelableArrayList(ManageContractsTaskFragment.Keys.OPERATION_INFO_LIST, new ArrayList<>(Arrays.asList(operation)));
        run("contractsAccepted", host.add(new ManageContractsTaskFragment())::execute, manage);
        List<Contract> mine = (List<Contract>) run("userContracts", host.add(new LoadUserContractsTaskFragment())::execute,
                withUser(LoadUserContractsTaskFragment.Keys.USER))[0];
        assertEquals(1, mine.size());
        assertEquals(1, mine.get(0).getAcceptedVersion());

        // A wrong password: the acceptance is reported as not done.
        user.setPassword("wrong");
        // Reuses the parameters from above but leaves out the newsletter flag; only the wrong
        // password set just above makes this call fail.
        Bundle refused = withUser(AcceptContractTaskFragment.Keys.USER);
        refused.putParcelable(AcceptContractTaskFragment.Keys.PARAMETERS, parameters);
        assertEquals(false, run("acceptContract", host.add(new AcceptContractTaskFragment())::execute, refused)[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void settingsTasksLoadListsAndSetGrants() throws Exception {
        // The countries task is the one call here whose user Bundle is built inline instead of
        // through withUser.
        Bundle countries = new Bundle();
        countries.putParcelable(LoadCountriesTaskFragment.Keys.USER, user);
        List<Country> countryList = (List<Country>) run("countries", host.add(new LoadCountriesTaskFragment())::execute, countries)[0];
        assertEquals("IT", countryList.get(0).getCode());
        // Provinces are requested for "IT", the code of the first country returned above.
        Bundle provinces = withUser(LoadProvincesTaskFragment.Keys.USER);
        provinces.putString(LoadProvincesTaskFragment.Keys.COUNTRY_CODE, "IT");
        List<Province> provinceList = (List<Province>) run("provinces", host.add(new LoadProvincesTaskFragment())::execute, provinces)[0];
        assertEquals(2, provinceList.size());
        assertEquals("Treviso", provinceList.get(0).getName());
        Bundle country = withUser(GetTrainersTaskFragment.Keys.USER);
        country.putString(GetTrainersTaskFragment.Keys.COUNTRY, "IT");
        List<UpgradoTrainer> trainers = (List<UpgradoTrainer>) run("trainers", host.add(new GetTrainersTaskFragment())::execute, country)[0];
        assertEquals("Roller One", trainers.get(0).getName());
        Page<WsTransaction> transactions = (Page<WsTransaction>) run("transactions",
                host.add(new GetTransactionsTaskFragment())::execute, withUser(GetTransactionsTaskFragment.Keys.USER))[0];
        // A new account has no transactions, so the returned page holds an empty record list, not
        // null.
        assertTrue(transactions.getRecords().isEmpty());

        Bundle teachers = withUser(EnableGruppoTeachersTaskFragment.Keys.USER);
        teachers.putBoolean(EnableGruppoTeachersTaskFragment.Keys.ALL_TEACHERS, false);
        // Only the teacher with id 2 is enabled, because ALL_TEACHERS is false.
        teachers.putIntegerArrayList(EnableGruppoTeachersTaskFragment.Keys.ENABLED_TEACHERS_IDS, new ArrayList<>(Arrays.asList(2)));
        assertEquals(true, run("teachers", host.add(new EnableGruppoTeachersTaskFragment())::execute, teachers)[0]);
        Bundle grant = withUser(ManageEliteGruppoGrantTaskFragment.Keys.USER);
        grant.putInt(ManageEliteGruppoGrantTaskFragment.Keys.OPERATION, ManageEliteGruppoGrantTaskFragment.Operation.ENABLE);
        // This task reports its success flag as the second value, index 1, not the first.
        assertEquals(true, run("eliteGruppo", host.add(new ManageEliteGruppoGrantTaskFragment())::execute, grant)[1]);
        assertTrue(StubWs.account(EMAIL).getBoolean("eliteGruppo"));

        // The settings task has no callbacks: the server's copy shows it ran.
        Parameters parameters = new Parameters();
        parameters.setModificationDate(new Date());
        parameters.setLocale(Locale.ENGLISH);
        parameters.setWeight(77);
        Bundle settings = withUser(UpdateUserSettingsTaskFragment.Keys.USER);
        settings.putParcelable(UpdateUserSettingsTaskFragment.Keys.PARAMETERS, parameters);
        // Called directly instead of through run, because run waits for a result key that this
        // task never records.
        host.add(new UpdateUserSettingsTaskFragment()).execute(settings);
        // The test waits until the server account has a settings object, and only then reads the
        // weight from it.
        StubWs.await(() -> {
            try {
                return StubWs.account(EMAIL).optJSONObject("settings") != null;
            } catch (Exception e) {
                // A failure while reading the account is rethrown as an unchecked AssertionError,
                // which the condition is allowed to throw.
                throw new AssertionError(e);
            }
        });
        assertEquals(77, StubWs.account(EMAIL).getJSONObject("settings").getInt("weight"));
    }

    @Test
    public void loadsReportAServerThatIsDown() throws Exception {
        // Only the server is stopped here; StubWs.stop in tearDown still runs afterwards.
        WsStubServer.stop();
        Bundle provinces = withUser(LoadProvincesTaskFragment.Keys.USER);
        provinces.putString(LoadProvincesTaskFragment.Keys.COUNTRY_CODE, "IT");
        // With the server down, the load tasks still report back: the provinces and packages tasks
        // give null, and the public users task gives 0.
        assertNull(run("provinces", host.add(new LoadProvincesTaskFragment())::execute, provinces)[0]);
        Bundle users = withUser(GetPublicUsersTaskFragment.Keys.USER);
        users.putBoolean(GetPublicUsersTaskFragment.Keys.NEW_QUERY, true);
        assertEquals(0, run("publicUsers", host.add(new GetPublicUsersTaskFragment())::execute, users)[0]);
        assertNull(run("packages", host.add(new LoadPackageTaskFragment())::execute, withUser(LoadPackageTaskFragment.Keys.USER))[0]);
    }

    @Test
    public void failedRankingLoadEndsAndCanBeRetried() throws Exception {
        // One fragment instance is used for both runs, which shows that a failed load leaves it
        // able to run again.
        GetChallengeRankingTaskFragment ranking = host.add(new GetChallengeRankingTaskFragment());
        user.setPassword("wrong");
        Bundle args = withUser(GetChallengeRankingTaskFragment.Keys.USER);
        // With the wrong password the ranking reports 0; after the right password is restored, the
        // same Bundle gives 1, because args holds the same user object.
        assertEquals(0, run("ranking", ranking::execute, args)[0]);
        user.setPassword("secret");
        assertEquals(1, run("ranking", ranking::execute, args)[0]);
    }

    @Test
    public void issueAndRatingChecksReportWhatTheServerHolds() throws Exception {
        assertEquals(false, run("issues", host.add(new CheckIssueTaskFragment())::execute, withUser(CheckIssueTaskFragment.Keys.USER))[0]);
        // A server admin call raises the problem flag for this account; the next check reads true,
        // and the check after that reads false.
        StubWs.admin("POST", "/admin/problems?email=" + EMAIL, null);
        assertEquals(true, run("issues", host.add(new CheckIssueTaskFragment())::execute, withUser(CheckIssueTaskFragment.Keys.USER))[0]);
        // Read once, the flag is cleared.
        assertEquals(false, run("issues", host.add(new CheckIssueTaskFragment())::execute, withUser(CheckIssueTaskFragment.Keys.USER))[0]);

        RealVideo video = new RealVideo();
        video.setWsId(1);
        Bundle rated = withUser(CheckAlreadyRatedTaskFragment.Keys.USER);
        rated.putParcelable(CheckAlreadyRatedTaskFragment.Keys.VIDEO, video);
        assertEquals(false, run("rated", host.add(new CheckAlreadyRatedTaskFragment())::execute, rated)[0]);
        RealVideo.Comment comment = new RealVideo.Comment();
        comment.setRate(4);
        comment.setText("Nice climb");
        // The rating is uploaded straight through WsFacade, not through a task, and the second
        // check must then see it.
        WsFacade.getInstance(host).uploadRating(comment, video, user);
        assertEquals(true, run("rated", host.add(new CheckAlreadyRatedTaskFragment())::execute, rated)[0]);
    }

    @Test
    public void supportRequestReachesTheHelpDeskWithTextAndFile() throws Exception {
        File log = new File(host.getCacheDir(), "log.txt");
        Files.write(log.toPath(), "trainer lost connection".getBytes("UTF-8"));
        Bundle args = new Bundle();
        args.putStringArrayList(ZendeskUploadTaskFragment.Arguments.ATTACHMENT_PATHS, new ArrayList<>(Arrays.asList(log.getPath())));
        args.putString(ZendeskUploadTaskFragment.Arguments.EMAIL, EMAIL);
        args.putString(ZendeskUploadTaskFragment.Arguments.NAME, "Ann");
        args.putString(ZendeskUploadTaskFragment.Arguments.SURNAME, "Rider");
        args.putString(ZendeskUploadTaskFragment.Arguments.SUBJECT, "Connection");
        args.putString(ZendeskUploadTaskFragment.Arguments.MESSAGE, "It stops after a minute.");
        // The task comes from newInstance; it reports success first and the string "1" second.
        Object[] ended = run("zendesk", host.add(ZendeskUploadTaskFragment.newInstance())::execute, args);
        assertEquals(true, ended[0]);
        assertEquals("1", ended[1]);

        // The server keeps the requester name as name and surname joined by one space, and stores
        // each attachment as the file's text.
        JSONObject request = StubWs.helpdesk().getJSONObject(0);
        assertEquals("Connection", request.getString("subject"));
        assertEquals("It stops after a minute.", request.getJSONObject("comment").getString("body"));
        assertEquals("Ann Rider", request.getJSONObject("requester").getString("name"));
        assertEquals("trainer lost connection", request.getJSONArray("attachments").getString(0));
    }

    @Test
    public void resentSupportRequestCarriesOnlyItsOwnFiles() throws Exception {
        File old = new File(host.getCacheDir(), "old.txt");
        Files.write(old.toPath(), "old log".getBytes("UTF-8"));
        File log = new File(host.getCacheDir(), "log.txt");
        Files.write(log.toPath(), "new log".getBytes("UTF-8"));
        ZendeskUploadTaskFragment zendesk = host.add(ZendeskUploadTaskFragment.newInstance());
        Bundle first = new Bundle();
        // Twenty copies of the old file keep the first upload busy long enough for the second
        // execute to start during it.
        first.putStringArrayList(ZendeskUploadTaskFragment.Arguments.ATTACHMENT_PATHS, new ArrayList<>(Collections.nCopies(20, old.getPath())));
        zendesk.execute(first);
        // Sent again while the first files are still uploading.
        StubWs.await(() -> Thread.getAllStackTraces().values().stream()
                .anyMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("uploadRec"))));
        Bundle second = new Bundle();
        second.putStringArrayList(ZendeskUploadTaskFragment.Arguments.ATTACHMENT_PATHS, new ArrayList<>(Arrays.asList(log.getPath())));
        // The same fragment instance is executed again with a single new file.
        assertEquals(true, run("zendesk", zendesk::execute, second)[0]);
        // The first recorded help desk request must carry only the new file's text, with none of
        // the twenty old copies.
        assertEquals("[\"new log\"]", StubWs.helpdesk().getJSONObject(0).getJSONArray("attachments").toString());
    }
}
