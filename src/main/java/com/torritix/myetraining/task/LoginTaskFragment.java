package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.Logging;

/**
 * Task headless di tipo retained.
 * Esegue il login e recupera i parametri all'interno di un Async task.
 * Utilizzare questo fragment anziché avviare un Async task direttamente dall'activity per evitare di
 * scartare il risultato del task quando l'activity viene distrutta e ricreata.
 * Oltre al login, il task recupera immediatamente i parametri, che vengono memorizzati all'interno di
 * un oggetto Parameters
 */
public class LoginTaskFragment extends Fragment {

    /**
     * Chiavi per il bundle di parametri accettati dal fragment
     */
    public static class Keys {

        private static String create(String key) {
            // Prefixing the class name keeps these keys from clashing with other extras in the
            // same bundle, e.g. "com.torritix.myetraining.task.LoginTaskFragment.key.USERNAME".
            return String.format("%s.key.%s", LoginTaskFragment.class.getName(), key);
        }

        public static final String PASSWORD = create("PASSWORD");

        public static final String USERNAME = create("USERNAME");

        private Keys() {
        }

    }

    /**
     * Interfaccia implementata dall'activity che utiliza questo task
     */
    public interface LoginCallbacks {

        /**
         * Chiamato quando il login è fallito
         *
         * @param errorCode  Codice dell'errore
         * @param statusCode Codice di stato ritornato dall'API
         */
        void onLoginFailed(int errorCode, int statusCode);

        /**
         * Chiamato quando il task viene avviato
         */
        void onLoginStarted();

        /**
         * Chiamato quando il login è riuscito
         */
        void onLoginSuccessful(User user, Parameters params);

    }

    /**
     * Not static: the task reads the fragment's current callbacks when it reports, so an activity
     * recreated during the login still gets the result.
     */
    private class LoginTask extends AsyncTask<Void, Void, User> {

        private int errorCode;
        private Parameters parameters;
        private int statusCode;

        private final Context context;
        private final String password;
        private final String username;

        LoginTask(String username, String password, Context context) {
            this.username = username;
            this.password = password;
            this.context = context;
        }

        @Override
        protected User doInBackground(Void... voids) {
            User response = null;
            try {
                WsFacade client = WsFacade.getInstance(context);
                // If login throws, response stays null and failure is reported. If only the
                // parameter download throws, the user is already set, so success is reported with
                // null parameters and the error codes go unused.
                response = client.login(username, password);
                // si recuperano i parametri
                parameters = client.downloadParameters(response);
            } catch (WsException e) {
                statusCode = e.getStatusCode();
                errorCode = e.getErrorCode();
                Logging.debug("Ricevuto errore: " + errorCode + ", codice di stato: " + e.getStatusCode());
            }
            return response;
        }

        @Override
        protected void onPostExecute(User user) {
            // si segnala la conclusione del task all'activity
            if (callbacks != null) {
                // A null user means failure. If login returned null without a WsException, both
                // codes are still 0.
                if (user != null) {
                    if(parameters == null){
                        Logging.warning("Parametri non riceuvti dal web service");
                    }else{
                        Logging.verbose(parameters.toString());
                    }
                        callbacks.onLoginSuccessful(user, parameters);

                } else {
                    callbacks.onLoginFailed(errorCode, statusCode);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // si segnala l'avvio del task all'activity
            if (callbacks != null) {
                callbacks.onLoginStarted();
            }
        }
    }

    private LoginCallbacks callbacks;
    private LoginTask loginTask;

    /**
     * Annulla il task in esecuzione
     */
    public void cancel() {
        if (loginTask != null) {
            // cancel(true) interrupts the worker, and a cancelled AsyncTask skips onPostExecute,
            // so no callback follows.
            loginTask.cancel(true);
            loginTask = null;
        }
    }

    /**
     * Crea e avvia il task per eseguire il login e scaricare i parametri
     *
     * @param args Bundle contenente i parametri necessari al task:
     *             <ul>
     *             <li>USERNAME: stringa contenente l'username dell'utente</li>
     *             <li>PASSWORD: stringa contenente la password dell'utente</li>
     *             </ul>
     */
    public void execute(Bundle args) {
        // The older task is cancelled so that only the newest login reports to the activity.
        if (loginTask != null) {
            loginTask.cancel(true);
        }
        // args must not be null. A missing key gives a null string.
        String username = args.getString(Keys.USERNAME);
        String password = args.getString(Keys.PASSWORD);
        // getActivity() is null when the fragment is not attached.
        loginTask = new LoginTask(username, password, getActivity());
        // The thread pool lets the login run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Verifica se il task asincrono è in corso di esecuzione
     *
     * @return true se il task in background è in esecuzione; false altrimenti
     */
    public boolean isPending() {
        // True while PENDING or RUNNING. It is false after cancel(), which clears the field.
        return loginTask != null && loginTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the activity does not implement LoginCallbacks, the task still runs but its results
        // are dropped.
        if (context instanceof LoginCallbacks) {
            callbacks = (LoginCallbacks) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retained fragment senza interfaccia utente
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        // With a retained instance this runs only when the fragment is really removed, not on
        // rotation.
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // The old activity is released so it is not called or kept after it goes away. onAttach
        // sets the new one.
        callbacks = null;
        super.onDetach();
    }
}
