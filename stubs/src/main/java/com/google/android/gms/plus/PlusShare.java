// Stand-in for Google+ sharing (not served): builds the share intent with the text, link and type.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

	public static class Builder {
		private final Intent intent = new Intent(Intent.ACTION_SEND);

		public Builder(Activity activity) {
		}

		public Builder setText(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			intent.putExtra("com.google.android.apps.plus.CONTENT_URL", uri != null ? uri.toString() : null);
			return this;
		}

		public Builder setType(String mimeType) {
			intent.setType(mimeType);
			return this;
		}

		public Intent getIntent() {
			return intent;
		}
	}
}
