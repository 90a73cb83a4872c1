package com.torritix.myetraining.network.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torritix.myetraining.entities.Event;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.torritix.myetraining.entities.TrainingTemplate;
import com.torritix.myetraining.entities.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * What the managers report to their callers when a call does not succeed.
 */
@RunWith(RobolectricTestRunner.class)
public class WsManagersTest {

    /**
     * Every test uses the same username and varies only the password, so "wrong" differs from the
     * "secret" used when the account is created.
     */
    private static User user(String password) {
        User user = new User();
        user.setUsername("rider@example.com");
        user.setPassword(password);
        return user;
    }

    /**
     * Runnable cannot throw the checked WsException, so this interface lets the lambdas below pass
     * manager calls straight to assertUnreachable.
     */
    private interface WsCall {
        void run() throws WsException;
    }

    /** Nothing listens on the service's port: the call fails with code 0 instead of returning. */
    private static void assertUnreachable(WsCall call) {
        try {
            call.run();
            // Reached only if the call returned, so a manager that swallows the failure fails the
            // test here instead of passing silently.
            fail("taken for a success");
        } catch (WsException expected) {
            // An unreachable server is reported through getErrorCode, while an HTTP refusal is
            // checked through getStatusCode in the test below.
            assertEquals(0, expected.getErrorCode());
        }
    }

    @Test
    public void anAccountDeleteThatCannotReachTheServerFails() {
        // nothing listens on the service's port
        try {
            new UserManager().deleteAccount(user("secret"));
            fail("taken for a delete");
        } catch (WsException expected) {
            assertEquals(0, expected.getErrorCode());
        }
    }

    @Test
    public void aRefusedCommentListReachesTheCaller() throws Exception {
        StubWs.start();
        try {
            // No account is created first and the password is "wrong"; the refusal must reach the
            // caller as an exception carrying status 401.
            new VideoManager().getCommentList(1, user("wrong"));
            fail("refusal swallowed");
        } catch (WsException expected) {
            assertEquals(401, expected.getStatusCode());
        } finally {
            StubWs.stop();
        }
    }

    @Test
    public void settingsWithATemplateWithoutFieldTypesComeBack() throws Exception {
        StubWs.start();
        try {
            UserManager manager = new UserManager();
            manager.putUser("Ann", "Rider", "rider@example.com", "secret");
            Parameters parameters = new Parameters();
            parameters.setLocale(Locale.ITALIAN);
            parameters.setTrainingTemplates(new ArrayList<TrainingTemplate>());
            // The template is left blank, so it is sent without field types at all.
            parameters.getTrainingTemplates().add(new TrainingTemplate());
            manager.postUserSettings(user("secret"), parameters, null);

            Parameters read = manager.getUserSettings(user("secret"));
            assertEquals(1, read.getTrainingTemplates().size());
            // After the round trip the template's field types must still be null rather than an
            // empty list, and the template itself must not be dropped.
            assertNull(read.getTrainingTemplates().get(0).getFieldTypes());
        } finally {
            StubWs.stop();
        }
    }

    @Test
    public void aWonBadgeThatCannotReachTheServerFails() {
        assertUnreachable(() -> new BadgeManager().postWinBadge(1, user("secret")));
        assertUnreachable(() -> new BadgeManager().getBadges(user("secret")));
    }

    @Test
    public void contractCallsThatCannotReachTheServerFail() {
        assertUnreachable(() -> new ContractManager().getContracts());
        assertUnreachable(() -> new ContractManager().getUserContracts(user("secret")));
        assertUnreachable(() -> new ContractManager().revokeNewsletter(user("secret")));
    }

    @Test
    public void eliteGruppoSwitchesThatCannotReachTheServerFail() {
        assertUnreachable(() -> new EliteGruppoManager().postEnableEliteGruppo(user("secret")));
        assertUnreachable(() -> new EliteGruppoManager().postDisableEliteGruppo(user("secret")));
    }

    @Test
    public void anEventThatCannotReachTheServerFails() {
        Event event = new Event();
        event.setType("SESSION_EVENT");
        assertUnreachable(() -> new EventManager().postEvent(event, user("secret")));
    }

    @Test
    public void programCallsThatCannotReachTheServerFail() {
        assertUnreachable(() -> new ProgramManager().deleteProgram("p1", user("secret")));
        assertUnreachable(() -> new ProgramManager().alignPrograms(0, 1, user("secret")));
    }

    @Test
    public void aHistoryUploadThatCannotReachTheServerFails() {
        assertUnreachable(() -> new HistoryManager().putHistory(new HistoryRecord(),
                Collections.singletonList(new HistoryRecord.Sample()), null, null, user("secret")));
        assertUnreachable(() -> new HistoryManager().putPedalingHistory(new HistoryRecord(),
                Collections.singletonList(new PedalingPackageData()), user("secret")));
    }

    @Test
    public void statisticsCountAProgramModeTrainingAsProgramMode() throws Exception {
        StubWs.start();
        try {
            new UserManager().putUser("Ann", "Rider", "rider@example.com", "secret");
            HistoryRecord record = new HistoryRecord();
            // The test name says a record of type 2 is a program-mode training; the statistics
            // must count it under program mode and not under power mode.
            record.setType(2);
            new HistoryManager().putHistory(record, Collections.singletonList(new HistoryRecord.Sample()),
                    null, null, user("secret"));

            HistoryStatistics stats = new HistoryManager().getHistoryGeneralStats(user("secret"));
            assertEquals(1, stats.getTotalProgramMode());
            assertEquals(0, stats.getTotalPowerMode());
        } finally {
            StubWs.stop();
        }
    }
}
