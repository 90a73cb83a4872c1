// Stand-in for the Facebook SDK's share dialog: shares the post through the system share sheet and reports the result to the callback.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

	public static final int REQUEST_CODE = 0xface;

	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Play services decides this per content type from what can show it; this stub answers true
	 * for ShareLinkContent alone.
	 */
	public static boolean canShow(Class<?> contentType) {
		return ShareLinkContent.class.equals(contentType);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				if (resultCode == Activity.RESULT_OK) {
					callback.onSuccess(new Sharer.Result(data != null ? data.getStringExtra("postId") : null));
				} else if (resultCode == Activity.RESULT_CANCELED) {
					callback.onCancel();
				} else {
					callback.onError(new FacebookException("Share failed with result " + resultCode));
				}
				return true;
			}
		});
	}

	public void show(ShareLinkContent content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
		String text = content.getContentDescription();
		if (content.getContentUrl() != null) {
			text = (text != null ? text + " " : "") + content.getContentUrl();
		}
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
