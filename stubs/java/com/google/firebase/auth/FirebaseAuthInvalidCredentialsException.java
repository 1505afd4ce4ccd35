// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException (a malformed token, a bad email or a wrong password).
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
	public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
		super(errorCode, message);
	}
}
