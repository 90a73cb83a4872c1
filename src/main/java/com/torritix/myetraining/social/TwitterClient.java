/*
 * Shares a message on Twitter by loading the tweet-intent page into a WebView it makes visible,
 * with the message as the page's text parameter, and records each share as a statistics row.
 */
package com.torritix.myetraining.social;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.torritix.myetraining.db.StatisticsHelper;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.User;

import java.util.Date;

/**
 * Twitter client implementation: the message is posted from the tweet page shown in the WebView.
 */
public class TwitterClient extends SharingClientImpl {

	private static final String TWEET_URL = "https://twitter.com/intent/tweet";

	private final Activity activity;
	private final WebView webView;

	protected TwitterClient(Activity activity, WebView webView, User user) {
		super(user, activity);
		this.activity = activity;
		this.webView = webView;
	}

	@Override
	protected void doPublish(String message) {
		// Without a WebView nothing is shown and no error is reported.
		if (webView == null) {
			return;
		}
		String url = Uri.parse(TWEET_URL).buildUpon()
				.appendQueryParameter("text", message).build().toString();
		webView.setVisibility(View.VISIBLE);
		webView.loadUrl(url);
	}

	@Override
	protected void updateStatistics() {
		Statistics.Row statisticsRow = new Statistics.Row();
		statisticsRow.setDate(new Date());
		statisticsRow.setTime(1L);
		statisticsRow.setType(Statistics.Row.TYPE_SHARED_WITH_TWITTER);
		// Each call adds one row dated now, with time 1 and the Twitter-share type, under the
		// user's id.
		StatisticsHelper.getInstance(activity).createStatisticsRow(statisticsRow, getUser().getId());
	}
}
