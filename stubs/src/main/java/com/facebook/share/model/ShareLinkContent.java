// Stand-in for the Facebook SDK's link content: title, link and description of a post.
package com.facebook.share.model;

import android.net.Uri;

/**
 * This stub keeps only a title, link and description, while the Facebook SDK's builder also takes
 * a quote and a hashtag.
 */
public class ShareLinkContent {
	private final String contentTitle;
	private final Uri contentUrl;
	private final String contentDescription;

	private ShareLinkContent(Builder b) {
		contentTitle = b.contentTitle;
		contentUrl = b.contentUrl;
		contentDescription = b.contentDescription;
	}

	public String getContentTitle() {
		return contentTitle;
	}

	public Uri getContentUrl() {
		return contentUrl;
	}

	public String getContentDescription() {
		return contentDescription;
	}

	public static class Builder {
		private String contentTitle;
		private Uri contentUrl;
		private String contentDescription;

		public Builder setContentTitle(String title) {
			contentTitle = title;
			return this;
		}

		public Builder setContentUrl(Uri url) {
			contentUrl = url;
			return this;
		}

		public Builder setContentDescription(String description) {
			contentDescription = description;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(this);
		}
	}
}
