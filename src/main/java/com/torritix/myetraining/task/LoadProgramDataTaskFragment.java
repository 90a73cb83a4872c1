/*
 * Downloads one program with its segments from the web service and passes the result, the
 * challenge from the arguments and any WsException to the host. execute cancels a running download
 * before starting a new one. The task uses the application context, so the background work does
 * not use the activity, which can be replaced while this retained fragment lives on. onPostExecute
 * clears the task field, and isPending reads it.
 */
package com.torritix.myetraining.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.MyETraining;
import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

public class LoadProgramDataTaskFragment extends Fragment implements Task {
    public interface Callbacks {
        void onProgramDownloadStarted();
        void onProgramDownloaded(WsFacade.ProgramWithSegments pws, Challenge challenge, WsException exc);
    }

    public static class Keys {
        private static KeyCreator creator = KeyCreator.forClass(LoadProgramDataTaskFragment.class);
        private Keys() {}

        public static final String USER      = creator.key("USER");
        public static final String PROGRAM   = creator.key("PROGRAM");
        public static final String CHALLENGE = creator.key("CHALLENGE");
    }

    private Callbacks callbacks;
    private LoadProgramDataTask task;


    @Override
    public void execute(Bundle args) {
        // Taken from the application singleton, not from the fragment, so the task holds no
        // reference to an activity that may be destroyed during a configuration change.
        Context appContext = MyETraining.getInstance().getApplicationContext();

        User user = args.getParcelable(Keys.USER);
        Program program = args.getParcelable(Keys.PROGRAM);
        // The challenge is never sent to the server; it is only carried through to
        // onProgramDownloaded.
        Challenge challenge = args.getParcelable(Keys.CHALLENGE);

        // Only the user is checked here, and doInBackground reads program.getWsId().
        if(user != null) {
            cancel();
            task = new LoadProgramDataTask(program, challenge, user, appContext);
            task.execute();
        }
    }


    @Override
    public void cancel() {
        // The field is left set. A cancelled task skips onPostExecute, which is where the field is
        // cleared.
        if(task != null) task.cancel(true);
    }


    @Override
    public boolean isPending() {
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an Activity that implements Callbacks becomes the target; any other host gets no
        // reports.
        if(activity instanceof Callbacks) callbacks = (Callbacks) activity;
    }


    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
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


    private class LoadProgramDataTask extends AsyncTask<Void, Void, WsFacade.ProgramWithSegments> {
        private final Program program;
        private final User user;
        private final Context context;
        private final Challenge challenge;

        /**
         * Written by doInBackground and read in onPostExecute on the main thread; it stays null
         * when the download succeeds.
         */
        private WsException exception;


        LoadProgramDataTask(Program program, Challenge challenge, User user, Context context) {
            this.program = program;
            this.user = user;
            this.context = context;
            this.challenge = challenge;
        }


        @Override
        protected void onPreExecute() {
            if(callbacks != null) {
                callbacks.onProgramDownloadStarted();
            }
        }


        @Override
        protected void onPostExecute(WsFacade.ProgramWithSegments segments) {
            if(callbacks != null) {
                callbacks.onProgramDownloaded(segments, challenge, exception);
            }
            // Clearing the field makes isPending false, and a later cancel has nothing to stop.
            task = null;
        }


        @Override
        protected WsFacade.ProgramWithSegments doInBackground(Void... params) {
            WsFacade facade = WsFacade.getInstance(context);
            WsFacade.ProgramWithSegments result = null;

            try {
                result = facade.getProgram(program.getWsId(), user);

                // A missing result or a result with no program becomes a generic WsException, so
                // the host sees an error instead of an empty success. A non-null result without a
                // program is still returned together with that exception.
                if(result == null || result.getProgram() == null) {
                    throw WsException.generic();
                }

                // The downloaded program takes the local row id of the program passed in and is
                // flagged as uploaded, so the host can treat it as the stored record.
                result.getProgram().setId(program.getId());
                result.getProgram().setUploaded(true);
            }
            catch(WsException e) {
                exception = e;
            }

            return result;
        }
    }
}
