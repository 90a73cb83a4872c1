/*
 * Contract between the challenge screens and their host: fragments cast the host context to this
 * type, build Bundle events from the Events codes, put extras under the Keys names, and hand them
 * to handleEvent. The getters expose the data those screens read back, such as challenges,
 * statistics, public users and rankings. Only the host interprets the codes, so every sender
 * relies on the host knowing them.
 */
package com.torritix.myetraining.v3.challenge;

import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.ChallengeStatistics;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.entities.UserRanking;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.EventController;

import java.util.List;

public interface ChallengeController extends EventController {

    boolean isShowingReceivedChallenges();
    ChallengeStatistics getChallengeStatistics();
    List<Challenge> getChallenges();
    boolean isLoadingPublicUsers();
    List<User> getPublicUsers();
    List<UserRanking> getRankings();

    /**
     * Codes identify the event inside the Bundle made by Events.make; each value here is distinct,
     * so a new code must not reuse an existing number.
     */
    class Events extends EventController.Events {
        public static final int BACK = 0;
        public static final int HELP_REQUESTED = 1;
        public static final int HELP_DISMISSED = 2;
        public static final int FILTER_REQUESTED = 3;
        public static final int LAUNCHED_CHALLENGES_REQUESTED = 4;
        public static final int RECEIVED_CHALLENGES_REQUESTED = 5;
        public static final int RANKINGS_REQUESTED = 6;
        public static final int CHALLENGE_FLOW_STARTED = 7;
        public static final int USER_SELECTED = 8;
        public static final int USER_NEW_PAGE_REQUESTED = 9;
        public static final int CHALLENGE_ACCEPTED = 10;
        public static final int CHALLENGE_REJECTED = 11;
        public static final int OPEN_FILTER = 12;
        public static final int RUN_RECEIVED_CHALLENGE = 13;
        public static final int REQUESTED_VIDEO_DETAILS = 15;
        public static final int RANKINGS_NEW_PAGE_REQUESTED = 16;
        public static final int USER_SEARCH_RESET = 17;
        public static final int USER_SEARCH = 18;

        private Events() {}

    }


    /**
     * Extra names come from a KeyCreator scoped to this interface, so senders and the host that
     * reads the extras use the same strings.
     */
    class Keys {
        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(ChallengeController.class);

        public static final String USER = KEY_CREATOR.key("USER");
        public static final String CHALLENGE = KEY_CREATOR.key("CHALLENGE");
        public static final String CRITERIA = KEY_CREATOR.key("CRITERIA");
        public static final String VALUE = KEY_CREATOR.key("VALUE");
        public static final String TRAINER_CODE = KEY_CREATOR.key("TRAINER_CODE");
        public static final String USER_SEARCH_TEXT = KEY_CREATOR.key("USER_SEARCH_TEXT");

        private Keys() {}

    }

}
