// Stand-in for the Firebase Storage client (not available here): writes the bytes to the object's file
// on a background thread, reports progress on the main thread and completes a play-services Task.
package com.google.firebase.storage;

import android.os.AsyncTask;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the bytes to the file in 64 KiB chunks on a pool thread from construction on, posts one
 * snapshot per chunk to the main-thread progress listeners, then completes the Task; empty bytes
 * give an empty file and no progress.
 */
public class UploadTask {

	private static final int CHUNK_SIZE = 64 * 1024;

	private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<TaskSnapshot>();
	private final List<OnProgressListener<TaskSnapshot>> progressListeners = new ArrayList<OnProgressListener<TaskSnapshot>>();

	public class TaskSnapshot {
		private final long bytesTransferred;
		private final long totalByteCount;

		TaskSnapshot(long bytesTransferred, long totalByteCount) {
			this.bytesTransferred = bytesTransferred;
			this.totalByteCount = totalByteCount;
		}

		public long getBytesTransferred() {
			return bytesTransferred;
		}

		public long getTotalByteCount() {
			return totalByteCount;
		}
	}

	UploadTask(final File file, final byte[] bytes) {
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					source.setResult(write(file, bytes));
				} catch (Exception e) {
					source.setException(e);
				}
			}
		});
	}

	private TaskSnapshot write(File file, byte[] bytes) throws IOException {
		File dir = file.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			int done = 0;
			while (done < bytes.length) {
				int count = Math.min(CHUNK_SIZE, bytes.length - done);
				out.write(bytes, done, count);
				done += count;
				reportProgress(new TaskSnapshot(done, bytes.length));
			}
		} finally {
			out.close();
		}
		return new TaskSnapshot(bytes.length, bytes.length);
	}

	private void reportProgress(final TaskSnapshot snapshot) {
		TaskExecutors.MAIN_THREAD.execute(new Runnable() {
			@Override
			public void run() {
				for (OnProgressListener<TaskSnapshot> listener : progressListeners) {
					listener.onProgress(snapshot);
				}
			}
		});
	}

	public UploadTask addOnProgressListener(OnProgressListener<TaskSnapshot> listener) {
		progressListeners.add(listener);
		return this;
	}

	/**
	 * Nothing pauses an upload here, so the listener is never called.
	 */
	public UploadTask addOnPausedListener(OnPausedListener<TaskSnapshot> listener) {
		return this;
	}

	/**
	 * The real UploadTask is itself a Task, but here this is the only way to reach the result.
	 */
	public <R> Task<R> continueWithTask(Continuation<TaskSnapshot, Task<R>> continuation) {
		return source.getTask().continueWithTask(continuation);
	}
}
