package com.torritix.myetraining.network.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torritix.myetraining.entities.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
