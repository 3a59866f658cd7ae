// Stand-in for the Firebase Storage client (not available here): a bucket is a folder on this machine,
// <storage.dir>/<bucket>/ (default <java.io.tmpdir>/firebase-storage/<bucket>/), shared with the server stub.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

	private final File bucketDir;

	private FirebaseStorage(File bucketDir) {
		this.bucketDir = bucketDir;
	}

	/**
	 * Opens the bucket named by a "gs://bucket" address.
	 */
	public static FirebaseStorage getInstance(String url) {
		String bucket = url.startsWith("gs://") ? url.substring(5) : url;
		while (bucket.endsWith("/")) {
			bucket = bucket.substring(0, bucket.length() - 1);
		}
		String base = System.getProperty("storage.dir");
		File baseDir = base != null ? new File(base) : new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
		return new FirebaseStorage(new File(baseDir, bucket));
	}

	public StorageReference getReference() {
		return new StorageReference(bucketDir, "");
	}
}
