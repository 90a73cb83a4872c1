package com.torritix.myetraining.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torritix.myetraining.network.ws.WsUtils;
import com.torritix.myetraining.utils.Logging;

import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Strava client: login through the browser (the redirect comes back to DeepLinkActivity) and TCX
 * upload of a training. The site address is read from the "myetraining.strava.url" setting.
 */
public class StravaClient {

	private static final String DEFAULT_URL = "https://www.strava.com";
	private static final String CLIENT_ID = "YOUR_STRAVA_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_STRAVA_CLIENT_SECRET";
	private static final String REDIRECT_URI = "myetrainingstrava://callback";

	private static StravaClient instance;

	private LoginDelegate loginDelegate;

	private StravaClient() {}

	public static synchronized StravaClient getInstance() {
		if (instance == null) {
			instance = new StravaClient();
		}
		return instance;
	}

	private static String baseUrl() {
		return System.getProperty("myetraining.strava.url", WsUtils.getInstance().external(DEFAULT_URL));
	}

	/**
	 * Shows the authorization page in the WebView. The site redirects to the app's deep link,
	 * which the activity opens, and DeepLinkActivity hands the URI to processCallbackUri.
	 */
	public void login(WebView webView, final Activity activity, LoginDelegate delegate) {
		loginDelegate = delegate;
		if (delegate != null) {
			delegate.onStravaLoginStarted();
		}
		String url = Uri.parse(baseUrl() + "/oauth/authorize").buildUpon()
				.appendQueryParameter("client_id", CLIENT_ID)
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("redirect_uri", REDIRECT_URI)
				.appendQueryParameter("approval_prompt", "auto")
				.appendQueryParameter("scope", "activity:write")
				.build().toString();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.startsWith("myetrainingstrava")) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(url);
	}

	/** Completes the login with the authorization code carried by the redirect. */
	public void processCallbackUri(Uri uri) {
		final LoginDelegate delegate = loginDelegate;
		loginDelegate = null;
		final String code = uri.getQueryParameter("code");
		if (TextUtils.isEmpty(code)) {
			Logging.warning("Strava login refused: " + uri.getQueryParameter("error"));
			if (delegate != null) {
				delegate.onStravaLoginCompleted(1, null);
			}
			return;
		}
		new AsyncTask<Void, Void, Token>() {
			@Override
			protected Token doInBackground(Void... params) {
				try {
					Map<String, String> form = new LinkedHashMap<String, String>();
					form.put("client_id", CLIENT_ID);
					form.put("client_secret", CLIENT_SECRET);
					form.put("code", code);
					form.put("grant_type", "authorization_code");
					SocialHttp.Response r = SocialHttp.postForm(baseUrl() + "/oauth/token", form, null);
					if (!r.isSuccessful()) {
						return null;
					}
					JSONObject o = new JSONObject(r.body);
					JSONObject athlete = o.optJSONObject("athlete");
					return new Token(athlete != null ? athlete.optLong("id") : 0,
							athlete != null ? athlete.optString("email", null) : null,
							o.getString("access_token"));
				} catch (Exception e) {
					Logging.warning("Strava token exchange failed: " + e.getMessage());
					return null;
				}
			}

			@Override
			protected void onPostExecute(Token token) {
				if (delegate != null) {
					delegate.onStravaLoginCompleted(token != null ? 0 : 1, token);
				}
			}
		}.execute();
	}

	/**
	 * Uploads a TCX file. The delegate gets 0 on success, 1 on failure, 2 when the token is
	 * refused and 3 when the site already has the activity.
	 */
	public void uploadTcx(final String accessToken, final File file, final UploadDelegate delegate) {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				if (delegate != null) {
					delegate.onStravaUploadStarted();
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					Map<String, String> fields = new LinkedHashMap<String, String>();
					fields.put("data_type", "tcx");
					fields.put("activity_type", "virtualride");
					SocialHttp.Response r = SocialHttp.postMultipart(baseUrl() + "/api/v3/uploads", accessToken, fields, "file", file);
					if (r.code == 401 || r.code == 403) {
						return 2;
					}
					if (!r.isSuccessful()) {
						return 1;
					}
					String error = new JSONObject(r.body).optString("error", "");
					if (error.contains("duplicate")) {
						return 3;
					}
					return TextUtils.isEmpty(error) || "null".equals(error) ? 0 : 1;
				} catch (Exception e) {
					Logging.warning("Strava upload failed: " + e.getMessage());
					return 1;
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (delegate != null) {
					delegate.onStravaUploadCompleted(result);
				}
			}
		}.execute();
	}

	public interface LoginDelegate {
		void onStravaLoginStarted();

		void onStravaLoginCompleted(int result, Token token);
	}

	public interface UploadDelegate {
		void onStravaUploadStarted();

		void onStravaUploadCompleted(int result);
	}

	public static class Token implements Parcelable {

		private final long athleteId;
		private final String athleteEmail;
		private final String accessToken;

		public Token(long athleteId, String athleteEmail, String accessToken) {
			this.athleteId = athleteId;
			this.athleteEmail = athleteEmail;
			this.accessToken = accessToken;
		}

		public long getAthleteId() {
			return athleteId;
		}

		public String getAthleteEmail() {
			return athleteEmail;
		}

		public String getAccessToken() {
			return accessToken;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeLong(athleteId);
			out.writeString(athleteEmail);
			out.writeString(accessToken);
		}

		public static final Parcelable.Creator<Token> CREATOR = new Parcelable.Creator<Token>() {
			public Token createFromParcel(Parcel in) {
				return new Token(in.readLong(), in.readString(), in.readString());
			}

			public Token[] newArray(int size) {
				return new Token[size];
			}
		};
	}
}
