// Stand-in for Firebase's push message (not served whole): the sender and the data of a received message.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle != null ? bundle : new Bundle();
	}

	public String getFrom() {
		return bundle.getString("from");
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<String, String>();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (!"from".equals(key) && !key.startsWith("google.") && value instanceof String) {
				data.put(key, (String) value);
			}
		}
		return data;
	}
}
