package com.torritix.myetraining.network.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.TrainingTemplate;
import com.torritix.myetraining.entities.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Locale;

/**
 * What the managers report to their callers when a call does not succeed.
 */
@RunWith(RobolectricTestRunner.class)
public class WsManagersTest {

    private static User user(String password) {
        User user = new User();
        user.setUsername("rider@example.com");
        user.setPassword(password);
        return user;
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
            parameters.getTrainingTemplates().add(new TrainingTemplate());
            manager.postUserSettings(user("secret"), parameters, null);

            Parameters read = manager.getUserSettings(user("secret"));
            assertEquals(1, read.getTrainingTemplates().size());
            assertNull(read.getTrainingTemplates().get(0).getFieldTypes());
        } finally {
            StubWs.stop();
        }
    }
}
