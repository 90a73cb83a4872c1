/*
 * Publishes a message to Google+ by building a plain-text share intent with a fixed content link,
 * and launches it for a result with request code 0. It can also record a statistics row of type 10
 * for the user.
 */
package com.torritix.myetraining.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.torritix.myetraining.db.StatisticsHelper;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.User;
import com.google.android.gms.plus.PlusShare;

import java.util.Date;

/**
 * Google+ client implementation
 */
public class GooglePlusClient extends SharingClientImpl {

	private static final String PLUS_URL = "https://developers.google.com/+/";

	private final Activity activity;

	protected GooglePlusClient(Activity activity, User user) {
		super(user, activity);
		this.activity = activity;
	}

	@Override
	protected void doPublish(String message) {
		Uri currentLink = Uri.parse(PLUS_URL);
		PlusShare.Builder builder = new PlusShare.Builder(activity).setText(message).setContentUrl(currentLink).setType("text/plain");
		// Any failure while building or starting the share intent, such as no app handling it, is
		// printed and ignored, so the caller never sees an error.
		try {
			Intent intent = builder.getIntent();
			activity.startActivityForResult(intent, 0);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void updateStatistics() {
		Statistics.Row statisticsRow = new Statistics.Row();
		statisticsRow.setDate(new Date());
		statisticsRow.setTime(1L);
		// 10: Google+ share statistics type
		statisticsRow.setType(10);
		User user = getUser();
		StatisticsHelper.getInstance(activity).createStatisticsRow(statisticsRow, user.getId());
	}
}
