// Stand-in for the Facebook SDK's LoginButton: opens the login screen (LoginManager.ACTION_LOGIN), or logs out when a token is current.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		updateText();
		setBackgroundColor(0xFF1877F2);
		setTextColor(0xFFFFFFFF);
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs out at once, where the SDK's button first asks for confirmation in a
				// dialog.
				if (AccessToken.getCurrentAccessToken() != null) {
					LoginManager.getInstance().logOut();
					updateText();
					return;
				}
				Context c = getContext();
				while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
				((Activity) c).startActivityForResult(new Intent(LoginManager.ACTION_LOGIN), LoginManager.LOGIN_REQUEST_CODE);
			}
		});
	}

	private void updateText() {
		setText(AccessToken.getCurrentAccessToken() != null ? "Log out" : "Continue with Facebook");
	}

	/** The login screen's answer decides what the user shares. */
	public void setReadPermissions(String... permissions) {
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(LoginManager.LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				String userId = data == null ? null : data.getStringExtra(LoginManager.EXTRA_USER_ID);
				if (resultCode == Activity.RESULT_CANCELED) {
					callback.onCancel();
				} else if (resultCode != Activity.RESULT_OK || userId == null) {
					callback.onError(new FacebookException("Log in attempt failed"));
				} else {
					AccessToken.setCurrentAccessToken(new AccessToken(userId, data.getStringExtra(LoginManager.EXTRA_NAME), data.getStringExtra(LoginManager.EXTRA_EMAIL)));
					// This LoginResult is empty, unlike the SDK's, which carries the new token and
					// the granted permissions.
					callback.onSuccess(new LoginResult());
				}
				return true;
			}
		});
	}
}
