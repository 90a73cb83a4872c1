/*
 * Accepts a user's contracts and newsletter choices through the web service on a background
 * AsyncTask owned by a retained, headless fragment, so the work survives activity recreation. The
 * caller puts a User and a list of OperationInfo into a Bundle and calls execute, which cancels
 * any running task and starts a new AcceptContractsTask. The task reads the host's Callbacks
 * through a weak reference to the fragment at each step and reports start before the work and
 * completion after it. The callbacks field is set in onAttach and cleared in onDetach, so events
 * fired while no host is attached are dropped.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ManageContractsTaskFragment extends Fragment implements Task {

    /**
     * Builds the bundle keys in Keys, scoped to this class so they do not clash with other extras.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(ManageContractsTaskFragment.class);

    /**
     * One acceptance request: a type string and, for contract types, the contract id; Parcelable
     * so a list of them can travel in the args Bundle.
     */
    public static class OperationInfo implements Parcelable {

        /**
         * Terms-and-conditions request; doInBackground sends its id to acceptContract.
         */
        public static OperationInfo eula(String contractId) {
            OperationInfo operationInfo = new OperationInfo();
            operationInfo.setType("TERMS_AND_CONDITIONS");
            operationInfo.setId(contractId);
            return operationInfo;
        }

        public static OperationInfo privacy(String contractId) {
            OperationInfo operationInfo = new OperationInfo();
            operationInfo.setType("PRIVACY");
            operationInfo.setId(contractId);
            return operationInfo;
        }

        /**
         * Carries no id, because doInBackground matches the NEWSLETTER type and calls
         * acceptNewsletter instead.
         */
        public static OperationInfo newsletter() {
            OperationInfo operationInfo = new OperationInfo();
            operationInfo.setType("NEWSLETTER");
            return operationInfo;
        }

        private String type;
        private String id;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order, type then id, must match the read order in the Parcel constructor.
            dest.writeString(this.type);
            dest.writeString(this.id);
        }

        public OperationInfo() {
        }

        protected OperationInfo(Parcel in) {
            this.type = in.readString();
            this.id = in.readString();
        }

        public static final Creator<OperationInfo> CREATOR = new Creator<OperationInfo>() {
            @Override
            public OperationInfo createFromParcel(Parcel source) {
                return new OperationInfo(source);
            }

            @Override
            public OperationInfo[] newArray(int size) {
                return new OperationInfo[size];
            }
        };
    }

    /**
     * Static and holding the fragment only weakly, so a running task does not keep a destroyed
     * fragment alive; the callbacks are fetched again at each step.
     */
    private static class AcceptContractsTask extends AsyncTask<Void, Void, Void> {

        private final List<OperationInfo> operations;
        private final User user;
        private WsException exc;
        private final WeakReference<ManageContractsTaskFragment> ref;

        public AcceptContractsTask(List<OperationInfo> operations, User user, ManageContractsTaskFragment fragment) {
            this.operations = operations;
            this.user = user;
            this.ref = new WeakReference<>(fragment);
        }

        /**
         * Null when the fragment has been collected or is detached, so each caller must check
         * before calling.
         */
        private Callbacks getCallbacks() {
            ManageContractsTaskFragment fragment = ref.get();
            return fragment != null ? fragment.callbacks : null;
        }

        @Override
        protected void onPreExecute() {
            Callbacks callbacks = getCallbacks();
            if (callbacks != null) {
                callbacks.onContractsAcceptStarted();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The Context is taken from the fragment when the work starts, not when the task was
            // built.
            Context ctx = null;
            ManageContractsTaskFragment taskFragment = ref.get();
            if (taskFragment != null) {
                ctx = taskFragment.getContext();
            }

            // Returning early sends no requests, yet onPostExecute still runs and reports
            // completion.
            if (ctx == null || operations == null) {
                // fragment non più allegato oppure lista delle operazioni non valida: termino
                return null;
            }

            WsFacade wsFacade = WsFacade.getInstance(ctx);

            try {
                // Operations run in list order; the first WsException ends the loop, the remaining
                // operations are not sent and the exception is kept in exc.
                for (OperationInfo operationInfo : this.operations) {

                    if ("NEWSLETTER".equals(operationInfo.getType())) {
                        wsFacade.acceptNewsletter(this.user);
                        continue;
                    }

                    // Every type other than NEWSLETTER, such as PRIVACY or TERMS_AND_CONDITIONS,
                    // is sent here with its id.
                    wsFacade.acceptContract(operationInfo.getId(), this.user);
                }
            } catch (WsException e) {
                exc = e;
            }

            return null;
        }

        /**
         * Runs on the main thread only when the task finished without being cancelled.
         */
        @Override
        protected void onPostExecute(Void result) {
            Callbacks callbacks = getCallbacks();
            if (callbacks != null) {
                // TODO valutare se gestire l'errore
                callbacks.onContractsAccepted();
            }
        }
    }


    public static class Keys {
        public static final String USER = KEY_CREATOR.key("USER");
        public static final String OPERATION_INFO_LIST = KEY_CREATOR.key("OPERATION_INFO_LIST");
    }

    public interface Callbacks {
        void onContractsAcceptStarted();
        void onContractsAccepted();
    }

    /**
     * Null when the host does not implement Callbacks or after onDetach.
     */
    private Callbacks callbacks;

    /**
     * At most one task is kept; execute replaces it and cancel clears it.
     */
    private AcceptContractsTask task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so this instance and its task field survive a configuration change.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            this.callbacks = (Callbacks) context;
        }
    }

    @Override
    public void onDetach() {
        // After detach, getCallbacks in the task returns null and results in that window are not
        // delivered.
        super.onDetach();
        this.callbacks = null;
    }

    @Override
    public void execute(Bundle args) {

        // A missing user aborts; a missing operation list still starts a task, which then returns
        // without any calls.
        User user = args.getParcelable(Keys.USER);
        ArrayList<OperationInfo> operations = args.getParcelableArrayList(Keys.OPERATION_INFO_LIST);

        if (user == null) {
            // parametro utente non presente
            return;
        }

        // Cancelling first means only the latest request reports back to the host.
        this.cancel();
        this.task = new AcceptContractsTask(operations, user, this);
        // Plain execute uses AsyncTask's default serial executor.
        this.task.execute();
    }

    @Override
    public void cancel() {
        if (this.task != null) {
            this.task.cancel(true);
            this.task = null;
        }
    }

    @Override
    public boolean isPending() {
        // False when never started or after cancel; true while the task is pending or running.
        if (this.task == null) {
            return false;
        }
        return this.task.getStatus() != AsyncTask.Status.FINISHED;
    }

}
