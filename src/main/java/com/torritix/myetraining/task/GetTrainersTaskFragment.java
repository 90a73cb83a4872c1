/*
 * A retained fragment that fetches the trainers available to a user in a given country, on a
 * background thread. execute needs both a user and a country in the Bundle and starts a new task
 * on each call. Only a successful, non-null list reaches the host through Callbacks. A WsException
 * or a detached fragment ends in silence.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.UpgradoTrainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

import java.util.List;

public class GetTrainersTaskFragment extends Fragment implements Task {
    /**
     * Builds the Bundle keys in Keys, scoped to this class.
     */
    private static KeyCreator KEY_CREATOR = KeyCreator.forClass(GetTrainersTaskFragment.class);
    /**
     * The async task that gets the trainers list.
     */
    private GetTrainersTask task;

    /**
     * The callbacks.
     */
    private GetTrainersTaskFragment.Callbacks callbacks;

    @Override
    public void execute(Bundle args) {
        User user = args.getParcelable(GetTrainersTaskFragment.Keys.USER);
        String country = args.getString(GetTrainersTaskFragment.Keys.COUNTRY);
        // If either value is missing, no task starts and no callback will come.
        if (user != null && country != null) {
            task = new GetTrainersTask(user, country);
            task.execute();
        }
    }

    @Override
    public void cancel() {
        if (task != null) {
            task.cancel(true);
            // Clearing the reference makes isPending false straight away.
            task = null;
        }
    }

    @Override
    public boolean isPending() {
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment and its task across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Hosts that do not implement Callbacks never hear of results.
        if (context instanceof Callbacks) {
            this.callbacks = (Callbacks) context;
        }
    }

    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Stops any running request when the fragment is finally destroyed.
        cancel();
        super.onDestroy();
    }

    public interface Callbacks {

        /**
         * Called only with a non-null list; failures produce no call.
         */
        void onTrainersLoaded(List<UpgradoTrainer> trainers);
    }

    public static class Keys {

        /**
         * The user requesting the trainers.
         */
        public static final String USER = KEY_CREATOR.key("USER");

        /**
         * The country passed to the trainers request.
         */
        public static final String COUNTRY = KEY_CREATOR.key("COUNTRY");

        private Keys() {}
    }

    private class GetTrainersTask extends AsyncTask<Void, Void, List<UpgradoTrainer>> {
        private final User user;
        private final String country;

        public GetTrainersTask(User user, String country) {
            this.user = user;
            this.country = country;
        }

        @Override
        protected List<UpgradoTrainer> doInBackground(Void... voids) {
            // getContext is null while the fragment is detached; the task then returns null and no
            // callback follows.
            Context ctx = getContext();
            if (ctx != null) {
                WsFacade ws = WsFacade.getInstance(ctx);
                try {
                    return ws.getUpgradoTrainers(country, user);
                } catch (WsException e) {
                    // A failed request yields no trainers list.
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<UpgradoTrainer> trainers) {
            // Both a failed request and a detached host suppress the callback.
            if (trainers != null && callbacks != null) {
                callbacks.onTrainersLoaded(trainers);
            }
        }
    }
}
