/*
 * Runs one challenge action on the web service from a retained fragment with no UI, chosen by the
 * ACTION number, and reports start and result to the attached activity. ChallengeTask is an inner
 * class: it reads the fragment's current callbacks field when it starts and when it finishes. When
 * done it clears the task field, which ends isPending. A new execute cancels the running task, and
 * so does onDestroy.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

/**
 * Retained, UI-less fragment that launches, accepts or rejects a challenge on the web service and
 * reports to the hosting activity through Callbacks.
 */
public class ChallengeManagerTaskFragment extends Fragment implements Task {

	private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(ChallengeManagerTaskFragment.class);

	public static class Keys {

		/** 1 launches, 2 accepts, 3 rejects the challenge. */
		public static final String ACTION = KEY_CREATOR.key("ACTION");
		public static final String USER = KEY_CREATOR.key("USER");
		public static final String CHALLENGE = KEY_CREATOR.key("CHALLENGE");

		private Keys() {
		}

	}

	////////// INNER INTERFACE //////////
	public interface Callbacks {
		void onChallengeOperationStarted();
		void onChallengeLaunched(Challenge challenge, WsException error);
		void onChallengeAccepted(Challenge challenge, WsException error);
		void onChallengeRejected(Challenge challenge, WsException error);
	}

	////////// INNER CLASS //////////
	private class ChallengeTask extends AsyncTask<Void, Void, Challenge> {
		/**
		 * Set in the background when the call throws and read in onPostExecute; null on success.
		 */
		private WsException exc;
		private final int action;
		private final Challenge challenge;
		private final User user;
		private final Context context;

		ChallengeTask(int action, Challenge challenge, User user, Context context) {
			super();
			this.action = action;
			this.challenge = challenge;
			this.user = user;
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(callbacks != null) {
				callbacks.onChallengeOperationStarted();
			}
		}

		@Override
		protected Challenge doInBackground(Void... params) {
			try {
				WsFacade facade = WsFacade.getInstance(context);
				switch (action) {
					case 1:
						return facade.launchChallenge(challenge, user);
					case 2:
						return facade.acceptChallenge(challenge, user);
					// Covers action 3, as execute lets only 1 to 3 through.
					default:
						return facade.rejectChallenge(challenge, user);
				}
			} catch (WsException e) {
				exc = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Challenge result) {
			// Falls back to the challenge that was sent when the call threw or returned null, so
			// callbacks always get a non-null challenge next to any error.
			Challenge c = result != null ? result : challenge;
			if(callbacks != null) {
				if (action == 1) {
					callbacks.onChallengeLaunched(c, exc);
				} else if (action == 2) {
					callbacks.onChallengeAccepted(c, exc);
				} else {
					callbacks.onChallengeRejected(c, exc);
				}
			}
			// Cleared even when no activity is attached, so isPending turns false.
			task = null;
		}
	}

	////////// MEMBERS //////////
	private ChallengeTask task;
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
		int action = extras.getInt(Keys.ACTION);
		User user = extras.getParcelable(Keys.USER);
		Challenge challenge = extras.getParcelable(Keys.CHALLENGE);
		// A bundle without ACTION gives 0, so it is ignored silently, like a missing user or
		// challenge, and any running task goes on.
		if((user != null) && (challenge != null) && action >= 1 && action <= 3) {
			cancel();
			// The application context keeps the task from holding the activity; getActivity must
			// be non-null here.
			task = new ChallengeTask(action, challenge, user, getActivity().getApplicationContext());
			task.execute();
		}
	}

	////////// LIFECYCLE OVERRIDE //////////
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if((context instanceof Callbacks)) {
			callbacks = (Callbacks) context;
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		cancel();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		// Results that finish between detach and the next attach are lost.
		callbacks = null;
		super.onDetach();
	}

}
