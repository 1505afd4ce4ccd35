// Stand-in for Firebase Auth's FirebaseAuthException (also what the stand-in throws for a malformed token, a bad email or a wrong password).
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
	public FirebaseAuthException(String message) {
		super(message);
	}
}
