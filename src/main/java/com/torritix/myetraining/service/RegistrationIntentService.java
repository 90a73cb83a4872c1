/*
 * Gets the device's Firebase messaging token when the service handles an intent, then registers it
 * with the app's backend for the stored user. After that it subscribes the device to the "global"
 * topic. The SENT_TOKEN_TO_SERVER preference records the outcome: it is set to true when the token
 * arrives and reset to false if posting it or getting it fails. Either way a local
 * REGISTRATION_COMPLETE broadcast is sent so listeners can go on.
 */
package com.torritix.myetraining.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.Logging;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

public class RegistrationIntentService extends IntentService {
	private static final String SENDER_ID = "YOUR_SENDER_ID";

	public RegistrationIntentService() {
		super(RegistrationIntentService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		final SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							Logging.debug("getInstanceId failed");
							return;
						}

						String token = task.getResult().getToken();

						// The flag is set before the calls; a failed post inside
						// sendRegistrationToServer sets it back to false.
						// Segna che il token è stato inviato al server.
						sharedPreferences.edit().putBoolean( //
								Constants.SharedPreferences.SENT_TOKEN_TO_SERVER, true) //
								.apply();

						// The token is posted before the topic subscription, and the broadcast is
						// sent right after both calls return, without waiting for the subscription
						// to finish.
						sendRegistrationToServer(token);
						subscribeTopics(token);

						broadcastRegistrationComplete();
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						e.printStackTrace();
						Logging.debug("Failed to complete token refresh");
						sharedPreferences.edit().putBoolean( //
								Constants.SharedPreferences.SENT_TOKEN_TO_SERVER, false) //
								.apply();
						broadcastRegistrationComplete();
					}
				});
	}

	/**
	 * Broadcasts that the registration has been handled.
	 */
	private void broadcastRegistrationComplete() {
		Intent registrationComplete = new Intent(Constants.Actions.REGISTRATION_COMPLETE);
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}

	/**
	 * Notify the token to the backend.
	 * 
	 * @param token
	 *          The id of the device supplied by Firebase.
	 */
	private void sendRegistrationToServer(String token) {

		// Default 0 when no user id is stored; the lookup result goes straight to the web service.
		long userId = PreferenceManager.getDefaultSharedPreferences(this) //
				.getLong(Constants.SharedPreferences.USER_ID, 0);

		User user = UserHelper.getInstance(this).getUser(userId);
		try {
			WsFacade.getInstance(this).postPushToken(token, user);
		} catch (Exception e) {
			Logging.verbose("Unable to post registration token: " + e.getMessage());
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean( //
					Constants.SharedPreferences.SENT_TOKEN_TO_SERVER, false) //
					.apply();
		}
	}

	private void subscribeTopics(@NonNull String token) {
		// Subscribes to the fixed "global" topic; the token is not used, and a failure is only
		// logged.
		FirebaseMessaging.getInstance().subscribeToTopic("global")
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						if (!task.isSuccessful()) {
							Logging.debug("subscribeToTopic failed");
						}
					}
				});
	}
}
