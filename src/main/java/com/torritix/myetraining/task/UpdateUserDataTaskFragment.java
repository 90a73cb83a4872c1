/*
 * Writes edited profile fields onto a User and sends them to the web service on a background
 * AsyncTask held by a retained fragment. execute reads the user and the name, surname, address,
 * city, country, province, zip code, tax code and gender from a Bundle under Keys. It copies them
 * onto the user, cancels any update still running and starts a new one. doInBackground calls
 * WsFacade.updateUserData. onPostExecute reports the updated user, or the WsException that was
 * caught, through Callbacks.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;

public class UpdateUserDataTaskFragment extends Fragment implements Task {

    /**
     * Null unless the attached activity implements Callbacks; while it is null, results are
     * dropped.
     */
    private Callbacks callbacks;

    private UpdateUserDataTask updateUserDataTask;

    @Override
    public void cancel() {
        if (this.updateUserDataTask != null) {
            this.updateUserDataTask.cancel(true);
            this.updateUserDataTask = null;
        }
    }

    @Override
    public void execute(Bundle args) {
        final User user = args.getParcelable(Keys.USER);
        final String name = args.getString(Keys.NAME);
        final String surname = args.getString(Keys.SURNAME);
        final String address = args.getString(Keys.ADDRESS);
        final String city = args.getString(Keys.CITY);
        final String country = args.getString(Keys.COUNTRY);
        final String province = args.getString(Keys.PROVINCE);
        final String zipCode = args.getString(Keys.ZIP_CODE);
        final String taxCode = args.getString(Keys.TAX_CODE);
        final String gender = args.getString(Keys.GENDER);
        // Only the user, name and surname are required. The other extras may be missing; they are
        // then written to the user as null and replace what it held.
        if (user != null && name != null && surname != null) {
            cancel();
            // The user read from the bundle is changed in place before upload, and
            // onUserDataUpdated later returns this same object.
            user.setName(name);
            user.setSurname(surname);
            user.setAddress(address);
            user.setCity(city);
            user.setCountryCode(country);
            user.setProvince(province);
            user.setZipCode(zipCode);
            user.setTaxCode(taxCode);
            user.setGender(gender);
            this.updateUserDataTask = new UpdateUserDataTask(user);
            this.updateUserDataTask.execute();
        }
    }

    @Override
    public boolean isPending() {
        // True while a task exists and has not finished; onPostExecute and cancel both clear the
        // field.
        return this.updateUserDataTask != null && this.updateUserDataTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            this.callbacks = (Callbacks) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment and its running task when the activity is recreated; onAttach then
        // rebinds callbacks to the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        this.callbacks = null;
        super.onDetach();
    }

    public interface Callbacks {
        void onUserDataUpdated(final User user);
        void onUserDataUpdateFailed(final WsException error);
    }

    /**
     * Keys carry the class name as a prefix. For example, NAME becomes
     * "com.torritix.myetraining.task.UpdateUserDataTaskFragment.key.NAME", so they cannot clash with
     * other fragments' extras in one Bundle.
     */
    public static class Keys {
        public static final String NAME = create("NAME");
        public static final String SURNAME = create("SURNAME");
        public static final String USER = create("USER_DATA");
        public static final String ADDRESS = create("ADDRESS");
        public static final String CITY = create("CITY");
        public static final String COUNTRY = create("COUNTRY");
        public static final String PROVINCE = create("PROVINCE");
        public static final String ZIP_CODE = create("ZIP_CODE");
        public static final String TAX_CODE = create("TAX_CODE");
        public static final String GENDER = create("GENDER");

        private static String create(final String key) {
            return String.format("%s.key.%s", UpdateUserDataTaskFragment.class.getName(), key);
        }

        private Keys() {
        }
    }

    private class UpdateUserDataTask extends AsyncTask<Void, Void, Boolean> {

        private final User user;

        /**
         * Stays null unless updateUserData threw a WsException; written on the worker thread and
         * read in onPostExecute on the main thread.
         */
        private WsException error;

        UpdateUserDataTask(User user) {
            this.user = user;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            final WsFacade facade = WsFacade.getInstance(getActivity());
            try {
                facade.updateUserData(this.user);
                return true;
            } catch (WsException e) {
                this.error = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callbacks != null) {
                if (result) {
                    callbacks.onUserDataUpdated(this.user);
                } else {
                    callbacks.onUserDataUpdateFailed(this.error);
                }
            }
            // Clearing the field lets isPending report false and gives a later cancel nothing to
            // stop.
            updateUserDataTask = null;
        }
    }
}
