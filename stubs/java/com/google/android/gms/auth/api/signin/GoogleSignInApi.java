// Stand-in for Google Sign-In (GoogleSignInApi): the sign-in screen's answer Intent decides the account; no Google server.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInApi {
	/** Action of the sign-in screen Intent. Whoever answers it returns an Intent with these extras. */
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	/** Required: the account's email. Without it the result is "cancelled" (status 12501). */
	public static final String EXTRA_EMAIL = "googleSignIn.email";
	/** Optional: the Google account id (default: the email). */
	public static final String EXTRA_ID = "googleSignIn.id";
	public static final String EXTRA_DISPLAY_NAME = "googleSignIn.displayName";
	private static final int SIGN_IN_CANCELLED = 12501;

	private static volatile GoogleSignInAccount signedIn;

	/** Forgets the signed-in account. */
	public static void resetForTests() {
		signedIn = null;
	}

	/** An unsigned JWT whose payload holds sub, email and name; the Firebase Auth stand-in reads it (Facebook tokens too). */
	public static String makeIdToken(String id, String email, String displayName) {
		try {
			String claims = new JSONObject().put("sub", id).put("email", email).put("name", displayName).toString();
			int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
			return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "." + Base64.encodeToString(claims.getBytes("UTF-8"), flags) + ".";
		} catch (JSONException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public Intent getSignInIntent(GoogleApiClient client) {
		return new Intent(ACTION_SIGN_IN);
	}

	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
		if (email == null) return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
		String id = data.getStringExtra(EXTRA_ID) != null ? data.getStringExtra(EXTRA_ID) : email;
		signedIn = new GoogleSignInAccount(email, makeIdToken(id, email, data.getStringExtra(EXTRA_DISPLAY_NAME)));
		return new GoogleSignInResult(signedIn, Status.RESULT_SUCCESS);
	}

	/** Done at once with the account signed in before; with none, the result (sign-in required) comes later. */
	public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
		GoogleSignInAccount account = signedIn;
		if (account != null) return new OptionalPendingResult<>(new GoogleSignInResult(account, Status.RESULT_SUCCESS), true);
		return new OptionalPendingResult<>(new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED)), false);
	}

	public PendingResult<Status> signOut(GoogleApiClient client) {
		signedIn = null;
		return new PendingResult<>(Status.RESULT_SUCCESS);
	}

	public PendingResult<Status> revokeAccess(GoogleApiClient client) {
		signedIn = null;
		return new PendingResult<>(Status.RESULT_SUCCESS);
	}
}
