// Stand-in for the Facebook SDK's LoginManager: the login screen is an Intent whose answer (extras below) names the user.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {
	public static final int LOGIN_REQUEST_CODE = 64206;
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	/** Answer extras: the user id is required for a successful login (RESULT_OK); name and email are optional. */
	public static final String EXTRA_USER_ID = "facebookLogin.userId";
	public static final String EXTRA_NAME = "facebookLogin.name";
	public static final String EXTRA_EMAIL = "facebookLogin.email";
	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
