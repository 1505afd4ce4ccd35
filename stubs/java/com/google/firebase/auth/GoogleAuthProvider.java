// Stand-in for Firebase Auth's GoogleAuthProvider.
package com.google.firebase.auth;

public class GoogleAuthProvider {
	public static final String PROVIDER_ID = "google.com";

	/** The id token comes from the Google sign-in stand-in; the access token is not needed. */
	public static AuthCredential getCredential(String idToken, String accessToken) {
		return new AuthCredential(PROVIDER_ID, idToken);
	}
}
