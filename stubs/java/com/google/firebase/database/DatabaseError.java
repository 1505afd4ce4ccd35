// Stand-in for the Firebase Realtime Database DatabaseError.
package com.google.firebase.database;

public class DatabaseError {
	public static final int PERMISSION_DENIED = -3;
	private final int code;
	private final String message;
	private final String details;

	DatabaseError(int code, String message, String details) {
		this.code = code;
		this.message = message;
		this.details = details;
	}

	public String getMessage() {
		return message;
	}

	public String getDetails() {
		return details;
	}

	@Override
	public String toString() {
		return "DatabaseError: " + message;
	}
}
