// Stand-in for Firebase Instance ID (the real one is inert here without a Firebase project and Google's
// servers): a random id and token made once and kept in the app's SharedPreferences, given through a Task.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.concurrent.Callable;

public class FirebaseInstanceId {

	private static final String PREFERENCES = "instance_id";
	private static final String KEY_ID = "id";
	private static final String KEY_TOKEN = "token";

	private static FirebaseInstanceId instance;

	private final SharedPreferences preferences;
	private final SecureRandom random = new SecureRandom();

	private FirebaseInstanceId(FirebaseApp app) {
		preferences = app.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			instance = new FirebaseInstanceId(FirebaseApp.getInstance());
		}
		return instance;
	}

	public String getId() {
		return getOrCreate(KEY_ID, 16);
	}

	public Task<InstanceIdResult> getInstanceId() {
		return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, new Callable<InstanceIdResult>() {
			@Override
			public InstanceIdResult call() {
				return new InstanceIdResult(getOrCreate(KEY_TOKEN, 32));
			}
		});
	}

	/**
	 * The stored value, or a new random one of the given number of bytes (URL-safe Base64), stored first.
	 */
	private synchronized String getOrCreate(String key, int byteCount) {
		String value = preferences.getString(key, null);
		if (value == null) {
			byte[] bytes = new byte[byteCount];
			random.nextBytes(bytes);
			value = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			preferences.edit().putString(key, value).commit();
		}
		return value;
	}
}
