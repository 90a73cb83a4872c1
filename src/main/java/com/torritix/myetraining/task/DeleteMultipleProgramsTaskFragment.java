/*
 * Deletes a list of programs one at a time. Only those with a web service id are sent to the
 * server through WsFacade; the rest count as deleted without a network call. execute stores the
 * user and the list and calls process(0). process either records a local-only program and moves on
 * at once, or starts a DeleteProgramTask, whose onPostExecute records the outcome and calls
 * process with the next index. The host hears once when the chain starts and once with the list of
 * programs deleted; programs whose remote deletion failed are left out, and the chain continues
 * past them.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.MyETraining;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DeleteMultipleProgramsTaskFragment extends Fragment implements Task {
    public interface Callbacks {
        void onProgramsDeleteStarted();
        void onProgramsDeleted(List<Program> deletedPrograms);
    }

    private static final KeyCreator KEY_CREATOR =
            KeyCreator.forClass(DeleteMultipleProgramsTaskFragment.class);

    public static class Keys {
        public static final String USER = KEY_CREATOR.key("USER");
        public static final String PROGRAMS = KEY_CREATOR.key("PROGRAMS");

        private Keys() {}
    }

    private DeleteProgramTask task;
    private Callbacks callbacks;

    /**
     * The same list instance is handed to onProgramsDeleted and is cleared by the next execute, so
     * a receiver that keeps the reference sees it emptied.
     */
    private final List<Program> deletedPrograms = new ArrayList<>();
    private List<Program> programsToDelete;
    private User user;

    @Override
    public void execute(Bundle args) {
        final User user = args.getParcelable(Keys.USER);
        final ArrayList<Program> programs = args.getParcelableArrayList(Keys.PROGRAMS);

        // Both the user and the list must be present, or nothing starts and no callback fires. An
        // empty list is accepted and reports an empty result straight away.
        if (user == null || programs == null) {
            return;
        }

        // Cancelling the running task also ends the chain, because a cancelled AsyncTask skips
        // onPostExecute, the only place that advances to the next index.
        cancel();
        deletedPrograms.clear();
        programsToDelete = programs;
        this.user = user;

        process(0);
    }

    @Override
    public void cancel() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    @Override
    public boolean isPending() {
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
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

    private void process(int position) {
        // Fires only for the first position, so re-entry from a task with a later index does not
        // repeat the start notice.
        if (position == 0 && callbacks != null) {
            callbacks.onProgramsDeleteStarted();
        }

        // Worked example: for [A without id, B with id, C without id], A is added and process(1)
        // starts a task for B. Its onPostExecute adds B if deleted and calls process(2), which
        // adds C and calls process(3), reporting [A, B, C], or [A, C] if B failed.
        if (position >= programsToDelete.size()) {
            if (callbacks != null) {
                callbacks.onProgramsDeleted(deletedPrograms);
            }
            return;
        }

        final Program current = programsToDelete.get(position);
        if (TextUtils.isEmpty(current.getWsId())) {
            deletedPrograms.add(current);
            // Consecutive local-only programs recurse directly, so the call depth grows with the
            // length of such a run.
            process(position + 1);
        } else {
            task = new DeleteProgramTask(current, user, position, this);
            task.execute();
        }
    }

    private static class DeleteProgramTask extends AsyncTask<Void, Void, Void> {
        private final Program program;
        private final User user;
        private final int index;
        /**
         * Weak, so a pending task does not keep the fragment reachable; if the fragment has been
         * collected when the task ends, the chain stops without reporting.
         */
        private final WeakReference<DeleteMultipleProgramsTaskFragment> ref;
        private boolean deleted;

        DeleteProgramTask(Program program, User user, int index,
                          DeleteMultipleProgramsTaskFragment fragment) {
            this.program = program;
            this.user = user;
            this.index = index;

            ref = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                final String remoteId = program.getWsId();
                // Takes the context from the application instance, so the call does not depend on
                // the fragment being attached.
                final Context context = MyETraining.getInstance().getApplicationContext();
                WsFacade.getInstance(context).deleteProgram(remoteId, user);
                Logging.debug("Eliminato programma remoto con ID: " + remoteId);

                // Added on the main thread only after deleteProgram returns without throwing.
                deleted = true;
            } catch (WsException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void value) {
            final DeleteMultipleProgramsTaskFragment fragment = ref.get();
            if (fragment != null) {
                // Cleared before process may assign the next task, so once the chain ends with no
                // new task, isPending reports false.
                fragment.task = null;
                if (deleted) {
                    fragment.deletedPrograms.add(program);
                }
                fragment.process(index + 1);
            }
        }
    }
}
