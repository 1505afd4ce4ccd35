// Stand-in for the Facebook SDK's AccessToken: a token names a Facebook user; setting the current one fires the AccessTokenTrackers.
package com.facebook;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccessToken {
	private static volatile AccessToken current;
	private final String token;
	final String userId;
	final String name;
	final String email;

	/**
	 * Stand-in constructor: the user the token belongs to. getToken() is an unsigned JWT (payload sub, name,
	 * email) that the Firebase Auth stand-in reads.
	 */
	public AccessToken(String userId, String name, String email) {
		this.userId = userId;
		this.name = name;
		this.email = email;
		try {
			String claims = new JSONObject().put("sub", userId).put("name", name).put("email", email).toString();
			int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
			token = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "." + Base64.encodeToString(claims.getBytes("UTF-8"), flags) + ".";
		} catch (JSONException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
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
