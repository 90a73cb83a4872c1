/*
 * Downloads the provinces of one country for a user on an AsyncTask and reports the start and the
 * resulting list to a Delegate host. The host becomes the delegate in onAttach when it implements
 * the interface. onDetach cancels the running download instead of clearing the delegate, so a load
 * started before a detach never reports and must be started again after reattaching. The retained
 * instance keeps the fragment itself across activity recreation.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.Province;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

import java.util.List;

public class LoadProvincesTaskFragment extends Fragment implements Task {
    public static class Keys {
        private static KeyCreator KEY_CREATOR = KeyCreator.forClass(LoadProvincesTaskFragment.class);
        private Keys() {}

        public static final String USER         = KEY_CREATOR.key("USER");
        public static final String COUNTRY_CODE = KEY_CREATOR.key("COUNTRY_CODE");
    }

    public interface Delegate {
        void onProvincesLoadStarted();
        void onProvincesLoaded(List<Province> provinces);
    }


    private Delegate delegate;
    private GetProvincesTask task;


    @Override
    public void execute(Bundle args) {
        User user = args.getParcelable(Keys.USER);
        String countryCode = args.getString(Keys.COUNTRY_CODE);

        // A null or empty country code, or a missing user, skips the request and leaves any
        // earlier download running.
        if(user != null && !TextUtils.isEmpty(countryCode)) {
            cancel();
            task = new GetProvincesTask(countryCode, user);
            task.execute();
        }
    }


    @Override
    public void cancel() {
        if(task != null) {
            task.cancel(true);
            // Nulling the field makes isPending false immediately, even though a cancelled
            // AsyncTask may still be inside doInBackground.
            task = null;
        }
    }


    @Override
    public boolean isPending() {
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Delegate) {
            this.delegate = (Delegate) context;
        }
    }


    @Override
    public void onDestroy() {
        cancel();
        super.onDestroy();
    }


    @Override
    public void onDetach() {
        // Cancelling here means that the results of a detach during a configuration change are
        // lost.
        cancel();
        super.onDetach();
    }

    private class GetProvincesTask extends AsyncTask<Void, Void, List<Province>> {
        private final User user;
        private final String countryCode;

        GetProvincesTask(String countryCode, User user) {
            this.countryCode = countryCode;
            this.user = user;
        }


        @Override
        public List<Province> doInBackground(Void... params) {
            // Any WsException is swallowed and the result stays null, which the delegate receives
            // as the failure signal.
            List<Province> result = null;

            try {
                result = WsFacade.getInstance(getContext()).downloadProvinces(countryCode, user);
            }
            catch(WsException e) {
            }

            return result;
        }


        @Override
        public void onPostExecute(List<Province> provinces) {
            // A null list means the download failed.
            if(delegate != null) {
                delegate.onProvincesLoaded(provinces);
            }
        }


        @Override
        public void onPreExecute() {
            if(delegate != null) {
                delegate.onProvincesLoadStarted();
            }
        }
    }
}
