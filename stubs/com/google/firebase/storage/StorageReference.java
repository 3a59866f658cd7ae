// Stand-in for the Firebase Storage client (not available here): a reference is a file path under the
// bucket folder; uploads and lookups run on a background thread and report through play-services Tasks.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.util.concurrent.Callable;

public class StorageReference {

	private final File bucketDir;
	private final String path;

	StorageReference(File bucketDir, String path) {
		this.bucketDir = bucketDir;
		this.path = path;
	}

	public StorageReference child(String pathString) {
		String childPath = pathString;
		while (childPath.startsWith("/")) {
			childPath = childPath.substring(1);
		}
		return new StorageReference(bucketDir, path.length() == 0 ? childPath : path + "/" + childPath);
	}

	File getFile() {
		return new File(bucketDir, path);
	}

	/**
	 * Stores the bytes as this object, replacing any earlier content.
	 */
	public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
		return new UploadTask(getFile(), bytes);
	}

	/**
	 * A file:// address of the object; fails with ERROR_OBJECT_NOT_FOUND while the object does not exist.
	 */
	public Task<Uri> getDownloadUrl() {
		return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, new Callable<Uri>() {
			@Override
			public Uri call() throws Exception {
				File file = getFile();
				if (!file.isFile()) {
					throw new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist: " + path);
				}
				return Uri.fromFile(file);
			}
		});
	}
}
