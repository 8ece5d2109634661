// Stand-in for Firebase's instance id service (not served here): the push token is made on this
// device, once per process, and handed back through a completed Task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	/**
	 * A new token is made on every process start, unlike Firebase, which keeps the token across
	 * restarts until it is refreshed.
	 */
	private final String token = UUID.randomUUID().toString().replace("-", "");

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public Task<InstanceIdResult> getInstanceId() {
		return new Task<InstanceIdResult>(new InstanceIdResult(token));
	}
}
