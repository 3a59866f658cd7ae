// Stand-in for the Firebase Storage client (not available here): told when an upload is paused.
package com.google.firebase.storage;

public interface OnPausedListener<T> {
	void onPaused(T snapshot);
}
