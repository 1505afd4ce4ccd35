// Stand-in for the Facebook SDK's LoginButton: logs in through LoginManager, or out when a token is current.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {
	private final List<String> permissions = new ArrayList<>();

	public LoginButton(Context context) {
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		updateText();
		setBackgroundColor(0xFF1877F2);
		setTextColor(0xFFFFFFFF);
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AccessToken.getCurrentAccessToken() != null) {
					LoginManager.getInstance().logOut();
					updateText();
					return;
				}
				Context c = getContext();
				while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
				LoginManager.getInstance().logInWithReadPermissions((Activity) c, permissions);
			}
		});
	}

	private void updateText() {
		setText(AccessToken.getCurrentAccessToken() != null ? "Log out" : "Continue with Facebook");
	}

	public void setReadPermissions(String... permissions) {
		this.permissions.clear();
		this.permissions.addAll(Arrays.asList(permissions));
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		LoginManager.getInstance().registerCallback(callbackManager, callback);
	}
}
