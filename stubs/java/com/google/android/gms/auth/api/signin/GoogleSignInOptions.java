// Stand-in for Google Sign-In's GoogleSignInOptions: the scopes asked for.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(Arrays.asList(new Scope("openid"), new Scope("profile")));
	private final List<Scope> scopes;

	private GoogleSignInOptions(List<Scope> scopes) {
		this.scopes = scopes;
	}

	public Scope[] getScopeArray() {
		return scopes.toArray(new Scope[0]);
	}

	public static final class Builder {
		private final List<Scope> scopes;

		public Builder(GoogleSignInOptions options) {
			scopes = new ArrayList<>(options.scopes);
		}

		/** Every account the stand-in signs in carries an id token, so the server client id is not needed. */
		public Builder requestIdToken(String serverClientId) {
			return this;
		}

		public Builder requestEmail() {
			scopes.add(new Scope("email"));
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(scopes);
		}
	}
}
