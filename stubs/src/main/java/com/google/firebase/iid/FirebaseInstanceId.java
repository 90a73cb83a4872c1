// Stand-in for Firebase instance ids (not served whole): gives this install a push token of its own, made once per process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseInstanceId {

	private static FirebaseInstanceId instance;

	private final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
	private final String token = id + ":" + UUID.randomUUID().toString().replace("-", "");

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			instance = new FirebaseInstanceId();
		}
		return instance;
	}

	public Task<InstanceIdResult> getInstanceId() {
		final TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<InstanceIdResult>();
		new Thread(new Runnable() {
			@Override
			public void run() {
				source.setResult(new InstanceIdResult() {
					@Override
					public String getId() {
						return id;
					}

					@Override
					public String getToken() {
						return token;
					}
				});
			}
		}).start();
		return source.getTask();
	}
}
