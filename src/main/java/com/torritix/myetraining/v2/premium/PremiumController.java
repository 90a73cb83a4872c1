/*
 * Contract between the premium screens and their host activity. Fragments report user actions as
 * Bundles built from an Events code, plus optional string extras named by Keys. They read host
 * state through the getters to decide what to enable or show.
 */
package com.torritix.myetraining.v2.premium;

import com.torritix.myetraining.entities.Subscription;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.v2.EventController;

public interface PremiumController extends EventController {

    class Events extends EventController.Events {

        /**
         * Codes are distinct integers from 0 to 11. Fragments pass one to make, which is inherited
         * from EventController.Events.
         */
        public static final int BACK = 0;
        public static final int PURCHASE_BUTTON_PRESSED = 1;
        public static final int COUPON_BUTTON_PRESSED = 2;
        public static final int EMAIL_LINK_REQUESTED = 3;
        public static final int EMAIL_UNLINK_REQUESTED = 4;
        public static final int COUPON_ENTERED = 5;
        public static final int HELP_REQUESTED = 6;
        public static final int HELP_DISMISSED = 7;
        public static final int READ_COUPON_REQUESTED = 8;
        public static final int QR_CODE_CANCELED = 9;
        public static final int QR_CODE_READ = 10;
        public static final int IAB_RECOVERY = 11;

        private Events() {}
    }

    class Keys {

        /**
         * Keys come from a KeyCreator made for the Events class, so every premium payload key is
         * created in that one scope.
         */
        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(Events.class);

        public static final String EMAIL = KEY_CREATOR.key("EMAIL");
        /**
         * Carries both typed coupon codes and scanned QR text.
         */
        public static final String COUPON_CODE = KEY_CREATOR.key("COUPON_CODE");

        private Keys() {}
    }

    User getCurrentUser();
    Subscription getSubscription();
    boolean canManageSubscription();
    boolean isIabSetupComplete();
    boolean isIabAsyncOperationInProgress();
    /**
     * Read by the coupon screen on each resume; a null or empty value means there is no scanned
     * code to show.
     */
    String getCouponCodeFromQrCode();
}
