package com.torritix.myetraining.social;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.WebView;

import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.network.ws.WsUtils;
import com.torritix.myetraining.utils.Logging;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * MapMyRide client: login in the WebView (the redirect is caught there) and upload of a training
 * as a workout with its samples. The site address is read from the "myetraining.mapmyride.url"
 * setting.
 */
public class MapMyRideClient {

	private static final String DEFAULT_URL = "https://api.ua.com";
	private static final String CLIENT_ID = "YOUR_MAP_MY_RIDE_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_MAP_MY_RIDE_CLIENT_SECRET";
	private static final String REDIRECT_URI = "myetrainingmmr://callback";
	/** Activity type of an indoor bike ride. */
	private static final String ACTIVITY_TYPE = "/v7.1/activity_type/11/";

	private static MapMyRideClient instance;

	private MapMyRideClient() {}

	public static synchronized MapMyRideClient getInstance() {
		if (instance == null) {
			instance = new MapMyRideClient();
		}
		return instance;
	}

	private static String baseUrl() {
		return System.getProperty("myetraining.mapmyride.url", WsUtils.getInstance().external(DEFAULT_URL));
	}

	public void login(WebView webView, final LoginDelegate delegate) {
		if (delegate != null) {
			delegate.onMapMyRideLoginStarted();
		}
		String url = Uri.parse(baseUrl() + "/v7.1/oauth2/uacf/authorize/").buildUpon()
				.appendQueryParameter("client_id", CLIENT_ID)
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("redirect_uri", REDIRECT_URI)
				.build().toString();
		SocialHttp.openLogin(webView, url, REDIRECT_URI, new SocialHttp.CodeCallback() {
			@Override
			public void onCode(String code) {
				if (code == null) {
					if (delegate != null) {
						delegate.onMapMyRideLoginCompleted(1, null);
					}
				} else {
					completeLogin(code, delegate);
				}
			}
		});
	}

	private void completeLogin(final String code, final LoginDelegate delegate) {
		new AsyncTask<Void, Void, Token>() {
			@Override
			protected Token doInBackground(Void... params) {
				Token token = fetchToken("authorization_code", code);
				if (token == null) {
					return null;
				}
				try {
					SocialHttp.Response r = SocialHttp.get(baseUrl() + "/v7.1/user/self/", token.getAccessToken());
					if (!r.isSuccessful()) {
						return null;
					}
					JSONObject self = new JSONObject(r.body);
					return new Token(self.optLong("id"), self.optString("email", null), token.getAccessToken(), token.getRefreshToken());
				} catch (Exception e) {
					Logging.warning("MapMyRide user request failed: " + e.getMessage());
					return null;
				}
			}

			@Override
			protected void onPostExecute(Token token) {
				if (delegate != null) {
					delegate.onMapMyRideLoginCompleted(token != null ? 0 : 1, token);
				}
			}
		}.execute();
	}

	private Token fetchToken(String grantType, String value) {
		try {
			Map<String, String> form = new LinkedHashMap<String, String>();
			form.put("client_id", CLIENT_ID);
			form.put("client_secret", CLIENT_SECRET);
			form.put("grant_type", grantType);
			form.put("refresh_token".equals(grantType) ? "refresh_token" : "code", value);
			SocialHttp.Response r = SocialHttp.postForm(baseUrl() + "/v7.1/oauth2/access_token/", form, null);
			if (!r.isSuccessful()) {
				return null;
			}
			JSONObject o = new JSONObject(r.body);
			return new Token(o.optLong("user_id"), null, o.getString("access_token"), o.optString("refresh_token", null));
		} catch (Exception e) {
			Logging.warning("MapMyRide token request failed: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Uploads the training as a workout, refreshing the token once when refused. The delegate
	 * gets 0 on success, 1 on failure and 2 when no valid token is left.
	 */
	public void upload(final String accessToken, final String refreshToken, final HistoryRecord record, final String title,
			final List<HistoryRecord.Sample> samples, final UploadDelegate delegate) {
		new AsyncTask<Void, Token, Integer>() {
			@Override
			protected void onPreExecute() {
				if (delegate != null) {
					delegate.onMapMyRideUploadStarted();
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					String workout = buildWorkout(record, title, samples).toString();
					String url = baseUrl() + "/v7.1/workout/";
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Api-Key", CLIENT_ID);
					SocialHttp.Response r = SocialHttp.postJson(url, workout, accessToken, headers);
					if (r.code == 401 && refreshToken != null) {
						Token refreshed = fetchToken("refresh_token", refreshToken);
						if (refreshed == null) {
							return 2;
						}
						publishProgress(refreshed);
						r = SocialHttp.postJson(url, workout, refreshed.getAccessToken(), headers);
					}
					if (r.code == 401 || r.code == 403) {
						return 2;
					}
					return r.isSuccessful() ? 0 : 1;
				} catch (Exception e) {
					Logging.warning("MapMyRide upload failed: " + e.getMessage());
					return 1;
				}
			}

			@Override
			protected void onProgressUpdate(Token... values) {
				if (delegate != null) {
					delegate.onMapMyRideTokenRefreshed(values[0]);
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (delegate != null) {
					delegate.onMapMyRideUploadCompleted(result);
				}
			}
		}.execute();
	}

	private static JSONObject buildWorkout(HistoryRecord record, String title, List<HistoryRecord.Sample> samples) throws Exception {
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date start = record != null && record.getDate() != null ? record.getDate() : new Date();

		JSONObject aggregates = new JSONObject();
		if (record != null) {
			aggregates.put("distance_total", record.getDistance());
			aggregates.put("active_time_total", record.getDuration());
			aggregates.put("elapsed_time_total", record.getDuration());
			// calories to joules
			aggregates.put("metabolic_energy_total", record.getCalories() * 4184);
		}

		JSONArray speed = new JSONArray();
		JSONArray heartRate = new JSONArray();
		JSONArray power = new JSONArray();
		JSONArray cadence = new JSONArray();
		if (samples != null) {
			for (HistoryRecord.Sample s : samples) {
				// speeds are stored in km/h, the site wants m/s
				speed.put(new JSONArray().put(s.getTime()).put(s.getSpeed() / 3.6));
				heartRate.put(new JSONArray().put(s.getTime()).put(s.getHeartRate()));
				power.put(new JSONArray().put(s.getTime()).put(s.getPower()));
				cadence.put(new JSONArray().put(s.getTime()).put(s.getCadence()));
			}
		}
		JSONObject timeSeries = new JSONObject();
		timeSeries.put("speed", speed);
		timeSeries.put("heartrate", heartRate);
		timeSeries.put("power", power);
		timeSeries.put("cadence", cadence);

		JSONObject workout = new JSONObject();
		workout.put("name", title);
		workout.put("start_datetime", iso.format(start));
		workout.put("start_locale_timezone", TimeZone.getDefault().getID());
		workout.put("activity_type", ACTIVITY_TYPE);
		workout.put("privacy", "/v7.1/privacy_option/3/");
		workout.put("aggregates", aggregates);
		workout.put("time_series", timeSeries);
		return workout;
	}

	public interface LoginDelegate {
		void onMapMyRideLoginStarted();

		void onMapMyRideLoginCompleted(int result, Token token);
	}

	public interface UploadDelegate {
		void onMapMyRideUploadStarted();

		void onMapMyRideUploadCompleted(int result);

		void onMapMyRideTokenRefreshed(Token token);
	}

	public static class Token implements Parcelable {

		private final long userId;
		private final String userEmail;
		private final String accessToken;
		private final String refreshToken;

		public Token(long userId, String userEmail, String accessToken, String refreshToken) {
			this.userId = userId;
			this.userEmail = userEmail;
			this.accessToken = accessToken;
			this.refreshToken = refreshToken;
		}

		public long getUserId() {
			return userId;
		}

		public String getUserEmail() {
			return userEmail;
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
			out.writeLong(userId);
			out.writeString(userEmail);
			out.writeString(accessToken);
			out.writeString(refreshToken);
		}

		public static final Parcelable.Creator<Token> CREATOR = new Parcelable.Creator<Token>() {
			public Token createFromParcel(Parcel in) {
				return new Token(in.readLong(), in.readString(), in.readString(), in.readString());
			}

			public Token[] newArray(int size) {
				return new Token[size];
			}
		};
	}
}
