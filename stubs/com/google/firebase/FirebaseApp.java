// Stand-in for FirebaseApp (the real one is inert here without a Firebase project): one local app,
// created for the application on first use, so that the instance id stand-in has a Context.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {

	private static FirebaseApp instance;

	private final Context applicationContext;

	private FirebaseApp(Context applicationContext) {
		this.applicationContext = applicationContext;
	}

	public static synchronized List<FirebaseApp> getApps(Context context) {
		if (instance == null) {
			instance = new FirebaseApp(context.getApplicationContext());
		}
		return Collections.singletonList(instance);
	}

	/**
	 * The app that getApps created; there is none before the first getApps call.
	 */
	public static synchronized FirebaseApp getInstance() {
		if (instance == null) {
			throw new IllegalStateException("FirebaseApp is not initialized: call FirebaseApp.getApps(context) first");
		}
		return instance;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}
}
