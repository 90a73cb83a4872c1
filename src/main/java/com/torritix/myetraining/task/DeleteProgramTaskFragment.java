/*
 * Deletes one remote program through WsFacade on a background AsyncTask held by a retained
 * fragment, so the work outlives activity recreation. execute reads the user and program from a
 * Bundle under the Keys constants, cancels any running deletion and starts a new one. The task
 * reports start and end to the host activity when it implements Callbacks; onAttach sets that host
 * and onDetach drops it. A service failure is not thrown but passed as the WsException argument of
 * onProgramDeleted, which is null on success.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;

public class DeleteProgramTaskFragment extends Fragment implements Task {

	private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(DeleteProgramTaskFragment.class);

	public static class Keys {

		/**
		 * Bundle key under which execute expects the Program parcelable to delete.
		 */
		public static final String PROGRAM = KEY_CREATOR.key("PROGRAM");
		public static final String USER = KEY_CREATOR.key("USER");

		private Keys() {
		}

	}

	////////// INNER INTERFACE //////////
	public interface Callbacks {
		void onProgramDeleted(Program program, WsException error);
		void onProgramDeleteStarted();
	}

	////////// INNER CLASS //////////
	private class DeleteProgramTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Written by doInBackground on the worker thread and read by onPostExecute on the UI
		 * thread; stays null when deleteProgram returns normally.
		 */
		private WsException exc;
		private final Program program;
		private final User user;
		private final Context context;

		DeleteProgramTask(Program program, User user, Context context) {
			super();
			this.program = program;
			this.user = user;
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With no host attached, for example during recreation, the event is dropped, not
			// queued.
			if(callbacks != null) {
				callbacks.onProgramDeleteStarted();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String wsId = program.getWsId();
				WsFacade.getInstance(context)
						.deleteProgram(wsId, user);
				Logging.debug("Eliminato programma remoto con ID: " + wsId);
			} catch (WsException e) {
				exc = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if(callbacks != null) {
				callbacks.onProgramDeleted(program, exc);
			}
			// Drops the finished task so isPending reports false from here on.
			task = null;
		}
	}

	////////// MEMBERS //////////
	private DeleteProgramTask task;
	private Callbacks callbacks;

	////////// THREAD-MANAGEMENT OVERRIDE //////////
	@Override
	public void cancel() {
		if(task != null) {
			task.cancel(true);
			task = null;
		}
	}

	@Override
	public boolean isPending() {
		return (task != null) && (task.getStatus() != AsyncTask.Status.FINISHED);
	}

    ////////// EXTERNAL INTERFACE //////////
	@Override
	public void execute(Bundle extras) {

		// Recuperare l'utente dai parametri
		User user = extras.getParcelable(Keys.USER);

		// Recuperare il programma da eliminare dai parametri
		Program program = extras.getParcelable(Keys.PROGRAM);

		// Nothing runs and no callback fires when the user or program is missing or getWsId is
		// null or empty.
		if((user != null) && (program != null) && (!TextUtils.isEmpty(program.getWsId()))) {
			// Gestire cancellazione di un eventuale operazione in corso
			cancel();

			// Gestire creazione e lancio del thread
			task = new DeleteProgramTask(program, user, getActivity().getApplicationContext());
			task.execute();
		}
	}

	////////// LIFECYCLE OVERRIDE //////////
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement Callbacks leaves callbacks null, so the task runs without
		// notifications.
		if((context instanceof Callbacks)) {
			callbacks = (Callbacks) context;
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Retained so the running task and its reference survive recreation; the new host is
		// picked up by onAttach.
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		// Cancels with interruption when the fragment is finally destroyed, so a late result
		// reaches no one.
		cancel();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		callbacks = null;
		super.onDetach();
	}

}
