/*
 * Loads a user's received or launched challenges, plus their win and loss statistics, inside a
 * retained fragment. execute reads its arguments; for received challenges it first loads the local
 * ones and marks expired unanswered ones as lost and due for upload. It then starts
 * GetChallengesTask, cancelling any earlier task. In the background the task fetches statistics
 * and the remote list. It merges remote challenges that are not already in the shared list, sorts
 * the list newest first and reports it with any error through Callbacks.
 */
package com.torritix.myetraining.task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.MyETraining;
import com.torritix.myetraining.db.ChallengeHelper;
import com.torritix.myetraining.db.ChallengeSearchCriteria;
import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.ChallengeStatistics;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LoadChallengesTaskFragment extends Fragment implements Task {

	/**
	 * Values for the RECEIVED_OR_LAUNCHED argument; any value other than TYPE_RECEIVED loads
	 * launched challenges.
	 */
	public static final int TYPE_RECEIVED = 0;
	public static final int TYPE_LAUNCHED = 1;

	private static KeyCreator KEY_CREATOR = KeyCreator.forClass(LoadChallengesTaskFragment.class);

	/**
	 * Filled by execute and completed by onPostExecute, both on the main thread; it is cleared at
	 * the start of each execute.
	 */
	private final List<Challenge> challenges = new ArrayList<>();

	private Callbacks callbacks;
	private ChallengeSearchCriteria criteria;
	private GetChallengesTask task;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity instanceof Callbacks){
			this.callbacks = (Callbacks) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onDetach() {
		callbacks = null;
		super.onDetach();
	}

	public interface Callbacks {
        void onChallengesLoadStarted();
        void onChallengesLoaded(List<Challenge> challenges, WsException exc);
        void onChallengeStatisticsLoaded(ChallengeStatistics statistics);
    }

	/**
	 * Executes the task.
	 */
	@Override
	public void execute(Bundle args) {
		final User user = args.getParcelable(Keys.USER);
		// Without a user, nothing runs and no callback fires.
		if (user == null) {
			/* A user selection must be made before executing the fragment */
			return;
		}
		int receivedOrLaunched = args.getInt(Keys.RECEIVED_OR_LAUNCHED);
		criteria = args.getParcelable(Keys.CRITERIA);
		final Context context = MyETraining.getInstance();
		// When no criteria are given, the defaults are uncompleted challenges with state 0 and
		// type 0.
		if (criteria == null) {
			/* default criteria */
			criteria = new ChallengeSearchCriteria.Builder().withCompleted(false)
					.withState(0).withType(0).create();
		}
		ChallengeHelper helper = ChallengeHelper.getInstance(context);
		challenges.clear();
		if (receivedOrLaunched == TYPE_RECEIVED) {
			List<Challenge> localChallenges = helper.findByStatus(criteria.getState(), criteria.getType(),
					criteria.isCompleted(), user.getId());
			for (Challenge challenge : localChallenges) {
				/* spot expired challenges possibly not marked as so */
				if (challenge.isRefused() == null /*not refused*/  && challenge.hasExpired()) {
					/* challenge has expired and the request has not been refused */
					challenge.setWon(false);
					challenge.setToUpload(true);
					challenge.setUploadFailureDate(null);
					helper.updateChallenge(challenge);
				}
				challenges.add(challenge);
			}
		}
		// Cancels the previous task, so only the newest one completes the shared list.
		cancel();
		task = new GetChallengesTask(user, receivedOrLaunched == TYPE_RECEIVED, context);
		task.execute();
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

	public static class Keys {
		public static final String USER = KEY_CREATOR.key("USER");
		public static final String RECEIVED_OR_LAUNCHED = KEY_CREATOR.key("TYPE");
		public static final String CRITERIA = KEY_CREATOR.key("CRITERIA");

		private Keys() {
		}
	}

	private class GetChallengesTask extends AsyncTask<Void, Void, List<Challenge>> {

		private final User user;
		private final Context context;
		private final boolean onlyReceived;
		/**
		 * Holds the last web-service error; a failure of the list fetch overwrites a failure of
		 * the statistics fetch.
		 */
		private WsException exc;

		GetChallengesTask(User user, boolean onlyReceived, Context context) {
			this.user = user;
			this.context = context;
			this.onlyReceived = onlyReceived;
		}

		@Override
		protected List<Challenge> doInBackground(Void... arg0) {

			WsFacade facade = WsFacade.getInstance(context);
			List<Challenge> challenges = null;
			try {
				ChallengeStatistics statistics = facade.getChallengeStatistics(user);
				if (statistics == null) {
					statistics = new ChallengeStatistics();
				}
				final ChallengeStatistics stats = statistics;
				// Posted to the main thread, where the database is read and the callback runs;
				// local challenges still marked for upload add their result to the server counts,
				// for example a server count of 3 won plus one local win gives 4.
				Handler handler = new Handler(context.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						ChallengeHelper challengeHelper = ChallengeHelper.getInstance(context);
						List<Challenge> challenges = challengeHelper.fetchAll(user.getId());
						for (Challenge c : challenges) {
							if (c.isToUpload() && c.isWon() != null) {
								if (c.isWon()) {
									stats.setWon(stats.getWon() + 1);
								} else {
									stats.setLost(stats.getLost() + 1);
								}
							}
						}
						if (callbacks != null) {
							callbacks.onChallengeStatisticsLoaded(stats);
						}
					}
				});
			} catch (WsException e) {
				exc = e;
			}
			try {
				int state = criteria.getState();
				int type = criteria.getType();
				boolean completed = criteria.isCompleted();
				if (onlyReceived) {
					challenges = facade.getReceivedChallenges(type, state, completed, user);
				} else {
					challenges = facade.getLaunchedChallenges(type, state, completed, user);
				}
			} catch (WsException e) {
				exc = e;
			}
			return challenges;
		}

		@Override
		protected void onPostExecute(List<Challenge> remoteChallenges) {
			if (remoteChallenges != null) {
				for (Challenge remote : remoteChallenges) {
					// Duplicates are detected through Challenge.equals, so local copies take
					// precedence over the remote ones.
					if (!challenges.contains(remote)) {
						challenges.add(remote);
					}
				}
			}
			// ordinali dal piu recente al meno recente
			Collections.sort(challenges, new Comparator<Challenge>() {
				public int compare(Challenge lhs, Challenge rhs) {
					Date d1 = lhs.getChallengeLaunchDate();
					Date d2 = rhs.getChallengeLaunchDate();
					if (d1 != null && d2 != null) {
						// Negated so that later launch dates come first; challenges without a date
						// sort after all dated ones.
						return -d1.compareTo(d2);
					} else {
						return d1 == d2 ? 0 : (d1 == null ? 1 : -1);
					}
				}
			});
			if (callbacks != null) {
				callbacks.onChallengesLoaded(challenges, exc);
			}

			// Cleared so that isPending reports false once results have been delivered.
			task = null;
		}

		@Override
		protected void onPreExecute() {
			if (callbacks != null) {
				callbacks.onChallengesLoadStarted();
			}
		}

	}
}
