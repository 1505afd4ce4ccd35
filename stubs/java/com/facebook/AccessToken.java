// Stand-in for the Facebook SDK's AccessToken: a token names a Facebook user; setting the current one fires the AccessTokenTrackers.
package com.facebook;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class AccessToken {
	private static volatile AccessToken current;
	private final String token;
	final String userId;
	final String name;
	final String email;

	/** The user the token belongs to; getToken() is the unsigned JWT the Firebase Auth stand-in reads. */
	public AccessToken(String userId, String name, String email) {
		this.userId = userId;
		this.name = name;
		this.email = email;
		token = GoogleSignInApi.makeIdToken(userId, email, name);
	}

	public String getToken() {
		return token;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	/** What a finished Facebook login does; also the entry point for tests. Trackers hear of it on the main looper. */
	public static void setCurrentAccessToken(AccessToken token) {
		AccessToken old = current;
		current = token;
		if (old != token) AccessTokenTracker.notifyChange(old, token);
	}

	/** No current token and no trackers. */
	public static void resetForTests() {
		current = null;
		AccessTokenTracker.trackers.clear();
	}
}
