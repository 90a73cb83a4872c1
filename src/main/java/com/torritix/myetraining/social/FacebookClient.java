/*
 * Publishes a message to Facebook as a link post through the share dialog, and records a
 * statistics row for the user. The dialog's outcome reaches the callback only when the hosting
 * activity forwards its onActivityResult to this client. The client then passes that result into
 * the callback manager that is created during construction.
 */
package com.torritix.myetraining.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.torritix.myetraining.R;
import com.torritix.myetraining.db.StatisticsHelper;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.Logging;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Date;

/**
 * Facebook client implementation
 */
public class FacebookClient extends SharingClientImpl {

	private static final Uri SHARE_LINK = Uri.parse("http://share-site.example");

	private final Activity activity;
	private CallbackManager callbackManager;
	private ShareDialog dialog;

	protected FacebookClient(Activity activity, User user) {
		super(user, activity);
		this.activity = activity;
		setup();
	}

	private void setup() {
		// Created before the dialog registers against it; onActivityResult feeds it the returned
		// activity result so that the callback below fires.
		callbackManager = CallbackManager.Factory.create();

		dialog = new ShareDialog(activity);
		dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				Logging.debug("Created facebook post with ID: " + result.getPostId());
				try {
					// Toast failures are swallowed, so a post that succeeded is still only logged
					// even if the activity can no longer show a message.
					Toast.makeText(activity, R.string.message_facebook_posted, Toast.LENGTH_LONG).show();
				} catch (Exception ignored) {

				}
			}

			@Override
			public void onCancel() {
				Logging.verbose("Facebook post operation canceled");
			}

			@Override
			public void onError(FacebookException e) {
				e.printStackTrace();
				try {
					Toast.makeText(activity, R.string.message_facebook_error, Toast.LENGTH_LONG).show();
				} catch (Exception ignored) {

				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void doPublish(String message) {
		// When the dialog cannot show link content, the message is dropped with no log or toast.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			String caption = getContext().getResources().getString(R.string.app_name);
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentTitle(caption)
					.setContentUrl(SHARE_LINK)
					.setContentDescription(message)
					.build();
			dialog.show(linkContent);
		}
	}

	@Override
	protected void updateStatistics() {
		Statistics.Row statisticsRow = new Statistics.Row();
		statisticsRow.setDate(new Date());
		// Each share is recorded as one unit of time, stamped with the current date.
		statisticsRow.setTime(1L);
		// 8: Facebook share statistics type
		statisticsRow.setType(8);
		User user = getUser();
		StatisticsHelper.getInstance(activity).createStatisticsRow(statisticsRow, user.getId());
	}
}
