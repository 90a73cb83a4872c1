/*
 * Uploads a new profile picture for a user on a background AsyncTask held by a retained fragment
 * that has no UI. execute reads the user and the picture file from a Bundle under Keys, cancels
 * any upload still running and starts a new one. doInBackground calls WsFacade. onPostExecute then
 * reports success or failure through Callbacks on the main thread. onAttach and onDetach switch
 * the Callbacks target, so the result goes to whichever activity is attached when the upload ends.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsFacade;

import java.io.File;

public class UpdateProfileImageTaskFragment extends Fragment implements Task {

    /**
     * Set only when the host activity implements Callbacks, and null while detached; a result that
     * arrives then is dropped.
     */
    private Callbacks callbacks;

    private UpdateProfileImageTask updateProfileImageTask;

    @Override
    public boolean isPending() {
        // True from creation until the task reaches FINISHED; cancel clears the field, so a
        // cancelled upload reads as not pending.
        return this.updateProfileImageTask != null && this.updateProfileImageTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void cancel() {
        if (this.updateProfileImageTask != null) {
            this.updateProfileImageTask.cancel(true);
            this.updateProfileImageTask = null;
        }
    }

    @Override
    public void execute(Bundle args) {
        final User user = args.getParcelable(Keys.USER);
        final File pictureFile = (File) args.getSerializable(Keys.PICTURE);
        // Both extras are required; if either is missing the call does nothing and an upload
        // already running keeps going.
        if (user != null && pictureFile != null) {
            cancel();
            this.updateProfileImageTask = new UpdateProfileImageTask(user, pictureFile);
            this.updateProfileImageTask.execute();
        }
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
        // Keeps this instance, and with it the running task, across activity recreation.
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

    private class UpdateProfileImageTask extends AsyncTask<Void, Void, Boolean> {

        private final User user;

        private final File pictureFile;

        UpdateProfileImageTask(User user, File pictureFile) {
            this.user = user;
            this.pictureFile = pictureFile;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                final WsFacade facade = WsFacade.getInstance(getActivity());
                facade.updateUserProfileImage(this.user, this.pictureFile);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread. AsyncTask skips onPostExecute for a cancelled task, so no
            // callback fires after cancel.
            if (callbacks != null) {
                if (result) {
                    callbacks.onProfileImageUpdated(pictureFile);
                } else {
                    callbacks.onProfileImageUpdateFailed();
                }
            }
        }
    }

    public interface Callbacks {
        void onProfileImageUpdated(final File pictureFile);
        void onProfileImageUpdateFailed();
    }

    public static class Keys {
        public static final String USER = create("USER_DATA");
        public static final String PICTURE = create("PICTURE");

        private static String create(final String key) {
            return String.format("%s.key.%s", UpdateProfileImageTaskFragment.class.getName(), key);
        }

        private Keys() {
        }
    }
}
