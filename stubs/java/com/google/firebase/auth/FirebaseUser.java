// Stand-in for Firebase Auth's FirebaseUser: the Firebase account entry first, then the one provider's entry.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.List;

public class FirebaseUser implements UserInfo {
	private final String uid;
	private final String email;
	private final List<UserInfo> providerData;

	FirebaseUser(String uid, String providerId, String providerUid, String email, String displayName) {
		this.uid = uid;
		this.email = email;
		this.providerData = Arrays.asList(this, new ProviderInfo(providerId, providerUid, email, displayName));
	}

	private static class ProviderInfo implements UserInfo {
		private final String providerId, uid, email, displayName;

		ProviderInfo(String providerId, String uid, String email, String displayName) {
			this.providerId = providerId;
			this.uid = uid;
			this.email = email;
			this.displayName = displayName;
		}

		public String getUid() { return uid; }

		public String getProviderId() { return providerId; }

		public String getEmail() { return email; }

		public String getDisplayName() { return displayName; }
	}

	public String getUid() {
		return uid;
	}

	public String getProviderId() {
		return "firebase";
	}

	public String getEmail() {
		return email;
	}

	public String getDisplayName() {
		return providerData.get(1).getDisplayName();
	}

	/** Completes on the main looper after what is queued before it; the account is gone and signed out. */
	public Task<Void> delete() {
		return FirebaseAuth.getInstance().delete(this);
	}

	public List<? extends UserInfo> getProviderData() {
		return providerData;
	}
}
