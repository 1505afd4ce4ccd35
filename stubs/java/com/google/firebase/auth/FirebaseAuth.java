// Stand-in for Firebase Auth: accounts in memory, results and auth-state calls on the main looper; no server, no mail.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accounts, passwords and the signed-in user exist only in this object, so nothing outlives the
 * process, unlike the real SDK, which keeps the signed-in user across launches.
 */
public class FirebaseAuth {
	public interface AuthStateListener {
		void onAuthStateChanged(FirebaseAuth auth);
	}

	private static final String TAG = "FirebaseAuth-stand-in";
	private static FirebaseAuth instance;

	/** Keyed "<provider id> <provider's user id>"; each provider identity is its own account. */
	private final Map<String, FirebaseUser> accounts = new HashMap<>();
	private final Map<String, String> passwords = new HashMap<>();
	private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
	private volatile FirebaseUser currentUser;

	public static synchronized FirebaseAuth getInstance() {
		if (instance == null) instance = new FirebaseAuth();
		return instance;
	}

	/** Forgets every account, the signed-in user and the listeners. Call on the main thread. */
	public static void resetForTests() {
		FirebaseAuth auth = getInstance();
		auth.accounts.clear();
		auth.passwords.clear();
		auth.listeners.clear();
		auth.currentUser = null;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static String emailKey(String email) {
		return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
	}

	public FirebaseUser getCurrentUser() {
		return currentUser;
	}

	/** As in the real SDK the listener is also called once, soon after it is added. */
	public void addAuthStateListener(final AuthStateListener listener) {
		listeners.add(listener);
		post(new Runnable() {
			@Override
			public void run() {
				if (listeners.contains(listener)) listener.onAuthStateChanged(FirebaseAuth.this);
			}
		});
	}

	public void removeAuthStateListener(AuthStateListener listener) {
		listeners.remove(listener);
	}

	private void setCurrentUser(FirebaseUser user) {
		if (user == currentUser) return;
		currentUser = user;
		post(new Runnable() {
			@Override
			public void run() {
				for (AuthStateListener l : listeners) l.onAuthStateChanged(FirebaseAuth.this);
			}
		});
	}

	public void signOut() {
		setCurrentUser(null);
	}

	/** Runs op on the main looper and completes the task with its result or exception. */
	private <T> Task<T> run(final Callable<T> op) {
		final TaskCompletionSource<T> source = new TaskCompletionSource<>();
		post(new Runnable() {
			@Override
			public void run() {
				try {
					source.setResult(op.call());
				} catch (Exception e) {
					source.setException(e);
				}
			}
		});
		return source.getTask();
	}

	private AuthResult signIn(String providerId, String providerUid, String email, String name) {
		String key = providerId + " " + providerUid;
		FirebaseUser user = accounts.get(key);
		if (user == null) {
			user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28), providerId, providerUid, email, name);
			accounts.put(key, user);
		}
		setCurrentUser(user);
		final FirebaseUser result = user;
		return new AuthResult() {
			@Override
			public FirebaseUser getUser() {
				return result;
			}
		};
	}

	Task<Void> delete(final FirebaseUser user) {
		return run(new Callable<Void>() {
			@Override
			public Void call() {
				// Deletion always succeeds here, while the real SDK can refuse it with
				// FirebaseAuthRecentLoginRequiredException when the last sign-in is not recent.
				accounts.values().remove(user);
				UserInfo provider = user.getProviderData().get(1);
				if (provider.getProviderId().equals("password")) passwords.remove(provider.getUid());
				if (currentUser == user) setCurrentUser(null);
				return null;
			}
		});
	}

	/** Google and Facebook stand-in tokens are unsigned JWTs whose payload holds sub, email and name. */
	public Task<AuthResult> signInWithCredential(final AuthCredential credential) {
		return run(new Callable<AuthResult>() {
			@Override
			public AuthResult call() throws Exception {
				JSONObject claims;
				try {
					// Only the payload is decoded; no signature, issuer or expiry is checked,
					// while the real service verifies the token.
					claims = new JSONObject(new String(Base64.decode(credential.token.split("\\.")[1], Base64.URL_SAFE), "UTF-8"));
				} catch (Exception e) {
					// The real SDK reports a malformed credential as
					// FirebaseAuthInvalidCredentialsException; here a payload without sub instead
					// fails with JSONException.
					throw new FirebaseAuthException("The supplied auth credential is malformed.");
				}
				return signIn(credential.provider, claims.getString("sub"), claims.optString("email", null), claims.optString("name", null));
			}
		});
	}

	public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
		return run(new Callable<AuthResult>() {
			@Override
			public AuthResult call() throws Exception {
				String key = emailKey(email);
				if (!key.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
					throw new FirebaseAuthException("The email address is badly formatted.");
				if (password == null || password.length() < 6)
					throw new FirebaseAuthWeakPasswordException("Password should be at least 6 characters");
				if (passwords.containsKey(key))
					throw new FirebaseAuthUserCollisionException("The email address is already in use by another account.");
				passwords.put(key, password);
				return signIn("password", key, key, null);
			}
		});
	}

	public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
		return run(new Callable<AuthResult>() {
			@Override
			public AuthResult call() throws Exception {
				String key = emailKey(email);
				if (!passwords.containsKey(key))
					throw new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier.");
				if (!passwords.get(key).equals(password))
					throw new FirebaseAuthException("The password is invalid.");
				return signIn("password", key, key, null);
			}
		});
	}

	/** Succeeds for an email that has a password account; no mail is sent. */
	public Task<Void> sendPasswordResetEmail(final String email) {
		return run(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				String key = emailKey(email);
				if (!passwords.containsKey(key))
					throw new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier.");
				Log.i(TAG, "password reset requested for " + key + " (no mail is sent)");
				return null;
			}
		});
	}
}
