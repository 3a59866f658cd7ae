/*
 * Gives callers one shared Firebase Storage handle for a fixed bucket, plus root references into
 * that bucket.
 */
package com.bralatix.app.util;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

    public class StorageUtil
    {

      static FirebaseStorage storage  = FirebaseStorage.getInstance("gs://storage-bucket.example");

  StorageReference storageRef = storage.getReference();

        public static FirebaseStorage getStorage() {
            return storage;
        }
        /**
         * Asks the static instance for its root reference on each call, so no StorageUtil object
         * is needed.
         */
        public static StorageReference getStorageReference() {
            return storage.getReference();
        }
	}
