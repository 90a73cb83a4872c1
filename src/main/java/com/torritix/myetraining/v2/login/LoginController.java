/*
 * Contract between the login fragments and their host activity. It defines the event codes the
 * fragments send through handleEvent and the bundle keys for the data carried with those events.
 */
package com.torritix.myetraining.v2.login;

import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.EventController;

public interface LoginController extends EventController {

    /**
     * Event codes run from 0 to 16 with no repeats. A fragment passes one to Events.make and may
     * add extras to the bundle it gets back.
     */
    class Events extends EventController.Events {

        public static final int ACCOUNT_LOGIN = 0;

        public static final int ACCOUNT_SIGNUP = 1;

        public static final int ACCOUNT_HELP_REQUEST = 2;

        public static final int LOGIN_CANCEL = 3;

        /**
         * LoginFragment sends this with the typed text under USERNAME and PASSWORD.
         */
        public static final int LOGIN_CONFIRM = 4;

        /**
         * Carries the typed username under USERNAME, even when it is empty.
         */
        public static final int LOGIN_RESET_PASSWORD = 5;

        public static final int RESET_PASSWORD_CANCEL = 6;

        /**
         * Carries the entered email address under the USERNAME key.
         */
        public static final int RESET_PASSWORD_CONFIRM = 7;

        public static final int SIGNUP_CONFIRM = 8;

        public static final int SIGNUP_CANCEL = 9;

        public static final int AGREEMENT_LICENSE_CANCEL = 10;

        public static final int AGREEMENT_LICENSE_CONFIRM = 11;

        public static final int AGREEMENT_PRIVACY_CANCEL = 12;

        public static final int AGREEMENT_PRIVACY_CONFIRM = 13;

        public static final int V2_AGREEMENT_OPEN_LICENSE = 14;

        public static final int V2_AGREEMENT_OPEN_PRIVACY = 15;

        public static final int V2_AGREEMENT_CLOSE = 16;

        /**
         * The private constructors keep these holders of constants from being instantiated.
         */
        private Events() {
        }
    }

    /**
     * Keys for the values placed in event bundles, built by a KeyCreator made for the
     * LoginController class.
     */
    class Keys {

        private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(LoginController.class);

        public static final String USERNAME = KEY_CREATOR.key("USERNAME");

        public static final String PASSWORD = KEY_CREATOR.key("PASSWORD");

        public static final String NAME = KEY_CREATOR.key("NAME");

        public static final String SURNAME = KEY_CREATOR.key("SURNAME");

        public static final String PICTURE = KEY_CREATOR.key("PICTURE");

        public static final String NEWSLETTER_CONFIRMED = KEY_CREATOR.key("NEWSLETTER_CONFIRMED");

        private Keys() {
        }
    }
}
