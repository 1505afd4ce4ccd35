// Stand-in for Google Play services' SignInButton: a plain button with a fixed look.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.google.android.gms.common.api.Scope;

public class SignInButton extends Button {
	public static final int SIZE_STANDARD = 0;

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0) setText("Sign in with Google");
		setBackgroundColor(0xFFFFFFFF);
		setTextColor(0xFF3C4043);
	}

	public void setSize(int size) {
	}

	public void setScopes(Scope[] scopes) {
	}
}
