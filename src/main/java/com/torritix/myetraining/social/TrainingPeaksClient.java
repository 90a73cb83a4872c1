/*
 * Signs a user in to TrainingPeaks and uploads TCX files to it. login shows the OAuth authorize
 * page in a WebView through SocialHttp, and requestToken and fetchToken trade the code caught at
 * the redirect for a Token on a background thread. uploadTcx then posts the file with that token
 * and refreshes it once when the server answers 401. The process-wide instance holds the one token
 * field both paths share: login stores it on the main thread, a refresh stores it in the upload's
 * background thread, and an upload result of 2 clears it. An upload before any successful login
 * reports 2 without sending a request.
 */
package com.torritix.myetraining.social;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.webkit.WebView;

import com.torritix.myetraining.network.ws.WsUtils;
import com.torritix.myetraining.utils.Logging;

import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * TrainingPeaks client: login in the WebView (the redirect is caught there) and TCX upload of a
 * training with the token of the last login. The site address is read from the
 * "myetraining.trainingpeaks.url" setting.
 */
public class TrainingPeaksClient {

	private static final String DEFAULT_URL = "https://oauth.trainingpeaks.com";
	private static final String CLIENT_ID = "YOUR_TRAINING_PEAKS_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_TRAINING_PEAKS_CLIENT_SECRET";
	private static final String REDIRECT_URI = "myetrainingtp://callback";

	private static TrainingPeaksClient instance;

	private Token token;

	private TrainingPeaksClient() {}

	public static synchronized TrainingPeaksClient getInstance() {
		if (instance == null) {
			instance = new TrainingPeaksClient();
		}
		return instance;
	}

	private static String baseUrl() {
		// Read on every request, so setting the system property redirects the next call; without
		// it, the default address goes through WsUtils.external.
		return System.getProperty("myetraining.trainingpeaks.url", WsUtils.getInstance().external(DEFAULT_URL));
	}

	public void login(WebView webView, final LoginDelegate delegate) {
		if (delegate != null) {
			delegate.onTrainingPeaksLoginStarted();
		}
		// Uri.Builder encodes each query value, so the redirect is sent as
		// myetrainingtp%3A%2F%2Fcallback and the scope as file%3Awrite.
		String url = Uri.parse(baseUrl() + "/oauth/authorize").buildUpon()
				.appendQueryParameter("client_id", CLIENT_ID)
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("redirect_uri", REDIRECT_URI)
				.appendQueryParameter("scope", "file:write")
				.build().toString();
		SocialHttp.openLogin(webView, url, REDIRECT_URI, new SocialHttp.CodeCallback() {
			@Override
			public void onCode(String code) {
				// A null code from SocialHttp is reported as failure 1, and no token is requested.
				if (code == null) {
					if (delegate != null) {
						delegate.onTrainingPeaksLoginCompleted(1, null);
					}
				} else {
					requestToken("authorization_code", code, delegate);
				}
			}
		});
	}

	/**
	 * onPostExecute runs on the main thread and keeps the old token when the request fails; the
	 * delegate gets 0 with the new token or 1 with null.
	 */
	private void requestToken(final String grantType, final String value, final LoginDelegate delegate) {
		new AsyncTask<Void, Void, Token>() {
			@Override
			protected Token doInBackground(Void... params) {
				return fetchToken(grantType, value);
			}

			@Override
			protected void onPostExecute(Token result) {
				if (result != null) {
					token = result;
				}
				if (delegate != null) {
					delegate.onTrainingPeaksLoginCompleted(result != null ? 0 : 1, result);
				}
			}
		}.execute();
	}

	/**
	 * Returns null on an unsuccessful status or on any exception, including a reply without
	 * access_token, since getString throws then. A missing refresh_token gives a null refresh
	 * token, so a later 401 on upload can't be retried and yields 2.
	 */
	private Token fetchToken(String grantType, String value) {
		try {
			Map<String, String> form = new LinkedHashMap<String, String>();
			form.put("client_id", CLIENT_ID);
			form.put("client_secret", CLIENT_SECRET);
			form.put("grant_type", grantType);
			// A refresh sends only the refresh token; the code exchange also repeats the redirect
			// URI of the authorize page, which OAuth requires to match.
			if ("refresh_token".equals(grantType)) {
				form.put("refresh_token", value);
			} else {
				form.put("code", value);
				form.put("redirect_uri", REDIRECT_URI);
			}
			SocialHttp.Response r = SocialHttp.postForm(baseUrl() + "/oauth/token", form, null);
			if (!r.isSuccessful()) {
				return null;
			}
			JSONObject o = new JSONObject(r.body);
			return new Token(o.getString("access_token"), o.optString("refresh_token", null));
		} catch (Exception e) {
			Logging.warning("TrainingPeaks token request failed: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Uploads a TCX file with the token of the last login, refreshing it once when refused. The
	 * delegate gets 0 on success, 1 on failure and 2 when no valid token is left.
	 */
	public void uploadTcx(final String title, final File file, final UploadDelegate delegate) {
		// Progress values are refreshed tokens, so the delegate hears of a refresh on the main
		// thread before it gets the final result.
		new AsyncTask<Void, Token, Integer>() {
			@Override
			protected void onPreExecute() {
				if (delegate != null) {
					delegate.onTrainingPeaksUploadStarted();
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				// Read once into a local, so both requests and the refresh use the same token even
				// if the field changes meanwhile.
				Token current = token;
				if (current == null) {
					return 2;
				}
				try {
					JSONObject body = new JSONObject();
					body.put("UploadClient", "MyETraining");
					body.put("Filename", file.getName());
					body.put("Title", title);
					body.put("Type", "Bike");
					// The whole file is read into memory and Base64-encoded without line breaks,
					// which grows it by a third: a 300 KB file becomes a 400 KB Data string.
					body.put("Data", Base64.encodeToString(SocialHttp.readFile(file), Base64.NO_WRAP));
					String url = baseUrl() + "/v1/file";
					SocialHttp.Response r = SocialHttp.postJson(url, body.toString(), current.getAccessToken(), null);
					// At most one retry; with no refresh token the 401 falls through to the check
					// below and yields 2.
					if (r.code == 401 && current.getRefreshToken() != null) {
						Token refreshed = fetchToken("refresh_token", current.getRefreshToken());
						if (refreshed == null) {
							return 2;
						}
						// Stored before the retry, so the new token is kept even if the retried
						// upload fails for another reason.
						token = refreshed;
						publishProgress(refreshed);
						r = SocialHttp.postJson(url, body.toString(), refreshed.getAccessToken(), null);
					}
					// A request still refused after the retry, or refused outright with 403, means
					// no usable token and gives 2; any other unsuccessful reply gives 1.
					if (r.code == 401 || r.code == 403) {
						return 2;
					}
					return r.isSuccessful() ? 0 : 1;
				} catch (Exception e) {
					Logging.warning("TrainingPeaks upload failed: " + e.getMessage());
					return 1;
				}
			}

			@Override
			protected void onProgressUpdate(Token... values) {
				if (delegate != null) {
					delegate.onTrainingPeaksTokenRefreshed(values[0]);
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Dropping the token makes later uploads return 2 without a request until the next
				// successful login.
				if (result == 2) {
					token = null;
				}
				if (delegate != null) {
					delegate.onTrainingPeaksUploadCompleted(result);
				}
			}
		}.execute();
	}

	public interface LoginDelegate {
		void onTrainingPeaksLoginStarted();

		void onTrainingPeaksLoginCompleted(int result, Token token);
	}

	public interface UploadDelegate {
		void onTrainingPeaksUploadStarted();

		void onTrainingPeaksUploadCompleted(int result);

		void onTrainingPeaksTokenRefreshed(Token token);
	}

	/**
	 * writeToParcel and CREATOR must keep the same order, access token then refresh token;
	 * writeString also carries a null refresh token.
	 */
	public static class Token implements Parcelable {

		private final String accessToken;
		private final String refreshToken;

		public Token(String accessToken, String refreshToken) {
			this.accessToken = accessToken;
			this.refreshToken = refreshToken;
		}

		public String getAccessToken() {
			return accessToken;
		}

		public String getRefreshToken() {
			return refreshToken;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(accessToken);
			out.writeString(refreshToken);
		}

		public static final Parcelable.Creator<Token> CREATOR = new Parcelable.Creator<Token>() {
			public Token createFromParcel(Parcel in) {
				return new Token(in.readString(), in.readString());
			}

			public Token[] newArray(int size) {
				return new Token[size];
			}
		};
	}
}
