/*
 * Sends a teacher-enabling setting for a user to the web service through WsFacade on a background
 * AsyncTask held by a retained fragment. execute builds a WsFacade.EnabledTeachers from the
 * Bundle, an all-teachers flag that defaults to true plus an optional list of ids, and starts the
 * task only when a user is present, cancelling any earlier one. The host activity, when it
 * implements Callbacks, learns when the call starts and whether it ended without an exception.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

import java.util.ArrayList;

public class EnableGruppoTeachersTaskFragment extends Fragment implements Task {

	private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(EnableGruppoTeachersTaskFragment.class);

	public static class Keys {
		public static final String USER = KEY_CREATOR.key("USER");
		/**
		 * Boolean flag; execute treats a missing entry as true.
		 */
		public static final String ALL_TEACHERS = KEY_CREATOR.key("ALL_TEACHERS");
		/**
		 * Integer id list; when absent, setEnabledTeacherIds receives null.
		 */
		public static final String ENABLED_TEACHERS_IDS = KEY_CREATOR.key("ENABLED_TEACHERS_IDS");

		private Keys() {}
	}

	////////// INNER INTERFACE //////////
	public interface Callbacks {
		void onEnableTeachersTaskStarted();
		/**
		 * completed is true only when enableTeachers returned without throwing.
		 */
		void onEnableTeachersTaskEnded(boolean completed);
	}

	////////// INNER CLASS //////////
	private class EnableGruppoTeachersTask extends AsyncTask<WsFacade.EnabledTeachers, Void, Boolean> {

		private final User user;

		public EnableGruppoTeachersTask(User user) {
			this.user = user;
		}

		@Override
		protected Boolean doInBackground(WsFacade.EnabledTeachers... params) {
			// Only the first argument is used; execute always passes exactly one.
			WsFacade.EnabledTeachers teachers = (params == null) ? null : params[0];
			boolean succeeded = false;
			try {
				// Any Exception, not only a service one, is caught and turned into a false result.
				WsFacade.getInstance(getContext()).enableTeachers(teachers, user);
				succeeded = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return succeeded;
		}

		@Override
		protected void onPreExecute() {
			if(callbacks != null) {
				callbacks.onEnableTeachersTaskStarted();
			}
		}

		@Override
		protected void onPostExecute(Boolean succeeded) {
			// Maps a null result to false so the unboxing in the callback cannot fail.
			succeeded = (succeeded == null ? false : succeeded);
			if(callbacks != null) {
				callbacks.onEnableTeachersTaskEnded(succeeded);
			}
		}
	}

	////////// MEMBERS //////////
	private AsyncTask<WsFacade.EnabledTeachers, ?, ?> task;
	private Callbacks callbacks;

	////////// LIFECYCLE OVERRIDE //////////
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Indicare di mantenere l'istanza durante un cambio di configurazione (rotate)
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Collegare l'attività che ospita il fragment se essa implementa la corretta interfaccia di callback
		if((context instanceof Callbacks)) {
			callbacks = (Callbacks) context;
		}
	}

	@Override
	public void onDetach() {
		callbacks = null;
		super.onDetach();
	}

	////////// EXTERNAL INTERFACE //////////
	@Override
	public void execute(Bundle extras) {

		// Recuperare l'utente dai parametri
		User user = extras.getParcelable(Keys.USER);
		boolean all = extras.getBoolean(Keys.ALL_TEACHERS, true);
		ArrayList<Integer> ids = extras.getIntegerArrayList(Keys.ENABLED_TEACHERS_IDS);
		WsFacade.EnabledTeachers enabled = new WsFacade.EnabledTeachers();
		enabled.setAllTeachersEnabled(all);
		enabled.setEnabledTeacherIds(ids);

		// The EnabledTeachers object is built even without a user, but then nothing runs and no
		// callback fires.
		if(user != null) {
			// Gestire cancellazione di un eventuale operazione in corso
			cancel();

			// Gestire creazione e lancio del thread
			task = new EnableGruppoTeachersTask(user);
			task.execute(enabled);
		}
	}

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
}
