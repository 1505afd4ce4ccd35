// Stand-in for the Facebook SDK's LoginManager: the login screen is an Intent whose answer (extras below) names the user.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	public static final int LOGIN_REQUEST_CODE = 64206;
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	public static final String EXTRA_PERMISSIONS = "facebookLogin.permissions";
	/** Answer extras: the user id is required for a successful login (RESULT_OK); name and email are optional. */
	public static final String EXTRA_USER_ID = "facebookLogin.userId";
	public static final String EXTRA_NAME = "facebookLogin.name";
	public static final String EXTRA_EMAIL = "facebookLogin.email";
	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
		activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
				if (resultCode == Activity.RESULT_CANCELED) {
					callback.onCancel();
				} else if (resultCode != Activity.RESULT_OK || userId == null) {
					callback.onError(new FacebookException("Log in attempt failed"));
				} else {
					AccessToken token = new AccessToken(userId, data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_EMAIL));
					AccessToken.setCurrentAccessToken(token);
					callback.onSuccess(new LoginResult(token));
				}
				return true;
			}
		});
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
