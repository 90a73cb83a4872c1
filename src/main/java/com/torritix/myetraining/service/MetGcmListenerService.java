package com.torritix.myetraining.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.v2.dashboard.DashboardControllerActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * This {@link FirebaseMessagingService} is called whenever a push message is received from the server, and shows a
 * notification for messages of type 0.
 */
public class MetGcmListenerService extends FirebaseMessagingService {

	private static class MessageKeys {
		public static final String TYPE = "type";
		public static final String MESSAGE = "message";
	}

	/**
	 * @param message the received message; its data contain the message type and the message text.
	 */
	@Override
	public void onMessageReceived(RemoteMessage message) {

		String from = message.getFrom();
		Map<String, String> data = message.getData();

		// -1 marks a missing or non-numeric type, so such messages are logged but never shown.
		int type = -1;

		try {
			String typeStr = data.get(MessageKeys.TYPE);
			if (typeStr != null) {
				type = Integer.parseInt(typeStr);
			}
		} catch (NumberFormatException e) {
			type = -1; // tipo non numerico: resta sconosciuto
		}

		String txt = data.get(MessageKeys.MESSAGE);

		Logging.debug("Message of type " + type + " received from: " + from);

		// Only type 0 produces a notification; every other type is logged and dropped. The text
		// may be null, giving a notification with no body.
		if (type == 0)
			sendNotification(type, txt);
	}

	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	private void sendNotification(int type, String txt) {

		Intent intent = new Intent(this, DashboardControllerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(Constants.Extras.GCM_RECEIVER_ID, 0);
		intent.putExtra(Constants.Extras.GCM_NOTIFICATION_TYPE, type);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so its extras always
		// carry the latest message type.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name))
				.setContentText(txt).setAutoCancel(true).setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed ID 0 makes each new notification replace the one already shown instead of
		// stacking.
		notificationManager.notify( //
				0, /* ID of notification */
				notificationBuilder.build());
	}
}
