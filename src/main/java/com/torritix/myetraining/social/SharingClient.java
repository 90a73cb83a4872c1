package com.torritix.myetraining.social;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.torritix.myetraining.entities.User;

/**
 * Client that shares a message about a training on a social network.
 */
public interface SharingClient {

	/** Publishes the message and records the share in the user's statistics. */
	void publish(String message);

	/** Results of the activities started by the client come back through here. */
	void onActivityResult(int requestCode, int resultCode, Intent data);

	class DefaultFactory {

		private static final DefaultFactory INSTANCE = new DefaultFactory();

		private DefaultFactory() {}

		public static DefaultFactory getInstance() {
			return INSTANCE;
		}

		public SharingClient createFacebookClient(Activity activity, User user) {
			return new FacebookClient(activity, user);
		}

		public SharingClient createGooglePlusClient(Activity activity, User user) {
			return new GooglePlusClient(activity, user);
		}

		public SharingClient createTwitterClient(Activity activity, WebView webView, User user) {
			return new TwitterClient(activity, webView, user);
		}
	}
}
