package com.torritix.myetraining.social;

import android.content.Context;
import android.content.Intent;

import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.Logging;

/**
 * Base of the sharing clients: publishing a message also records a statistics row for the user.
 */
public abstract class SharingClientImpl implements SharingClient {

	private final User user;
	private final Context context;

	protected SharingClientImpl(User user, Context context) {
		this.user = user;
		this.context = context;
	}

	@Override
	public void publish(String message) {
		Logging.debug("Sharing message: " + message);
		doPublish(message);
		updateStatistics();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	protected User getUser() {
		return user;
	}

	protected Context getContext() {
		return context;
	}

	protected abstract void doPublish(String message);

	protected abstract void updateStatistics();
}
