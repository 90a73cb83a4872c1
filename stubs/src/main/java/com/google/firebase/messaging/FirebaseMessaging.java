// Stand-in for Firebase messaging (not served whole): keeps the topics this install subscribed to.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

	private static FirebaseMessaging instance;

	private final Set<String> topics = new LinkedHashSet<String>();

	public static synchronized FirebaseMessaging getInstance() {
		if (instance == null) {
			instance = new FirebaseMessaging();
		}
		return instance;
	}

	public synchronized Task<Void> subscribeToTopic(String topic) {
		if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
			return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
		}
		// Kept only in memory and done at once; Firebase itself registers the topic with its
		// servers.
		topics.add(topic);
		return Tasks.forResult(null);
	}

	public synchronized Set<String> getSubscribedTopics() {
		return new LinkedHashSet<String>(topics);
	}
}
