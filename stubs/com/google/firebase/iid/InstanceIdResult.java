// Stand-in for Firebase Instance ID (the real one is inert here without a Firebase project and Google's
// servers): the result of FirebaseInstanceId.getInstanceId.
package com.google.firebase.iid;

public class InstanceIdResult {

	private final String token;

	InstanceIdResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
