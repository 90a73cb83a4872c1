/*
 * Deletes a remote history record through WsFacade on a background AsyncTask held by a retained
 * fragment. execute takes a user and a record with a non-empty web service id, cancels any earlier
 * run and starts the task. The host activity is told only about successful deletions and receives
 * the record it asked to delete. Failures, cancellations and rejected input produce no callback at
 * all, so isPending is the way to learn that a run has ended.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.MyETraining;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;

public class DeleteHistoryRecordTaskFragment extends Fragment implements Task {
    public static class Keys {
        public static final String USER = KEY_CREATOR.key("USER");
        public static final String HISTORY_RECORD = KEY_CREATOR.key("HISTORY_RECORD");

        private Keys() {}
    }

    public interface Callbacks {
        void onHistoryRecordDeleted(HistoryRecord record);
    }

    private static final KeyCreator KEY_CREATOR =
            KeyCreator.forClass(DeleteHistoryRecordTaskFragment.class);

    private DeleteHistoryRecordTask deleteHistoryRecordTask;
    /**
     * Bound in onAttach when the host implements Callbacks, and cleared in onDetach.
     */
    private Callbacks callbacks;

    @Override
    public void execute(Bundle args) {
        final User user = args.getParcelable(Keys.USER);
        final HistoryRecord record = args.getParcelable(Keys.HISTORY_RECORD);
        // A record with an empty remote id is not sent to the server, and no callback fires for
        // it.
        if (user == null || record == null || TextUtils.isEmpty(record.getWsId())) {
            return;
        }

        // Replaces any deletion still running; a cancelled task skips onPostExecute, so it neither
        // reports nor clears the new task field.
        cancel();
        deleteHistoryRecordTask = new DeleteHistoryRecordTask(record, user);
        deleteHistoryRecordTask.execute();
    }

    @Override
    public void cancel() {
        if (deleteHistoryRecordTask != null) {
            deleteHistoryRecordTask.cancel(true);
            deleteHistoryRecordTask = null;
        }
    }

    @Override
    public boolean isPending() {
        return deleteHistoryRecordTask != null
                && deleteHistoryRecordTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            callbacks = (Callbacks) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
    }

    private class DeleteHistoryRecordTask extends AsyncTask<Void, Void, Boolean> {
        private final HistoryRecord record;
        private final User user;

        DeleteHistoryRecordTask(HistoryRecord record, User user) {
            this.record = record;
            this.user = user;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // False unless deleteHistoryRecord returns without throwing; the WsException itself is
            // dropped.
            boolean success = false;
            try {
                final String remoteId = record.getWsId();
                // The application context, not the activity, which is null while detached.
                final Context context = MyETraining.getInstance();
                WsFacade.getInstance(context).deleteHistoryRecord(remoteId, user);
                success = true;
                Logging.debug("Eliminata voce di storico remota con ID: " + remoteId);
            } catch (WsException e) {
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The host is notified only when success is true, and only if it is attached at that
            // moment; a result that arrives while detached is lost.
            if (callbacks != null && success) {
                callbacks.onHistoryRecordDeleted(record);
            }
            // Cleared in every outcome, so isPending becomes false even after a failure that
            // produced no callback.
            deleteHistoryRecordTask = null;
        }
    }
}
