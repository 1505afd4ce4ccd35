// Stand-in for Firebase Auth's FirebaseAuthInvalidUserException (an email with no account).
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
	public FirebaseAuthInvalidUserException(String message) {
		super(message);
	}
}
