package com.torritix.myetraining;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.torritix.myetraining.utils.TemporaryKeyStore;
import com.torritix.myetraining.v3.tips.TipManager;

/**
 * The application: keeps the running instance and sets up what the screens share.
 */
public class MyETraining extends Application {

    private static MyETraining instance;

    public static MyETraining getInstance() {
        return instance;
    }

    /**
     * Drops the values kept only for the session that is ending.
     */
    public static void onSessionEnd() {
        TemporaryKeyStore keyStore = TemporaryKeyStore.getInstance();
        if (keyStore != null) {
            keyStore.removeValueForKey(Constants.SharedPreferences.HAS_CHECKED_MASTER_SUBSCRIPTION);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // closed tips are counted only once the manager listens for them
        TipManager.getInstance().init();
    }
}
