// Stand-in for the Firebase Storage client (not available here): the failure of a storage request.
package com.google.firebase.storage;

public class StorageException extends Exception {

	public static final int ERROR_OBJECT_NOT_FOUND = 404;

	private final int errorCode;

	StorageException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
