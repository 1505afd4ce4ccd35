/*
 * Signs users in to Firebase with Facebook, Google or email and password, then records them in the
 * Realtime Database. Each sign-in callback hands the user to setAuthenticatedUser. That method
 * writes email_lookup/<email key> = uid, and on success firebaseUpdateUserData reads users/<uid>,
 * rewrites it when stale and reports through the UserAuthenticatedListener. The listener must be
 * set with setAuthenticationListener before any sign-in, because several callbacks call it without
 * a null check. firebaseUser is shared by the auth state callback and the sign-in paths, and the
 * two provider methods use it to decide whether to start a sign-in or check the existing user.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Logger;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FirebaseLogin {
	private static String TAG = "PB-FirebaseLogin";

	/**
	 * Receives only whether the reset request succeeded; the failure reason is not passed on.
	 */
	public interface ResetPasswordEmailListener {
		void done (boolean success);
	}

	public interface CreateEmailUserListener {
		void success();
		void error(String errorMessage);
	}

	/**
	 * Receives sign-in outcomes: userAuthenticated carries the final result, error carries a
	 * message ready to show, and noEmail fires when no email address could be found for the
	 * account.
	 */
	public interface UserAuthenticatedListener {
		void userAuthenticated(boolean authenticated);
		void error(String userFriendlyErrorMessage);
		void noEmail();
	}

	private DatabaseReference firebaseRef;
	private FirebaseAuth firebaseAuth = null;
	private FirebaseUser firebaseUser = null;
	/**
	 * Holds the result of the last userLoggedIn call, so it stays false until a sign-in reaches
	 * userLoggedIn(true), even while firebaseUser is already set.
	 */
	private boolean isUserLoggedIn = false;
	/**
	 * Set only by firebaseUpdateUserData: true when users/<uid> did not exist at the last read.
	 */
	private boolean newUser = false;
	UserAuthenticatedListener listener = null;
	private Context context;

	FirebaseLogin(Context context) {
		this.context = context;

		// Persistence must be enabled before getReference is first called on the instance, because
		// the database rejects the change once it is in use.
		FirebaseDatabase.getInstance().setPersistenceEnabled(true);
		FirebaseDatabase.getInstance().setLogLevel(Logger.Level.NONE);
		firebaseRef = FirebaseDatabase.getInstance().getReference();
		firebaseAuth = FirebaseAuth.getInstance();
		// Keeps firebaseUser in step with the signed-in account, including one restored from an
		// earlier session, so the provider methods can see an existing sign-in.
		firebaseAuth.addAuthStateListener(new FirebaseAuth.AuthStateListener() {
			@Override
			public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
				FirebaseUser user = firebaseAuth.getCurrentUser();
				if (user != null) {
					// User is signed in
					RLLogger.d(TAG, "User is signed in with uid: " + user.getUid());
					firebaseUser = user;
				} else {
					// User is signed out
					RLLogger.d(TAG, "No user is signed in.");
					firebaseUser = null;
				}
			}
		});
	}

	/**
	 * Reads users/<uid> once, compares the stored provider_id, provider and email with the chosen
	 * provider entry, and overwrites the node when any of them differs or the node is missing. The
	 * listener is told of success once the comparison is done, without waiting for the write to
	 * finish.
	 */
	private void firebaseUpdateUserData(final FirebaseUser tmpUserData, final String atEmail) {
		String firebaseUserListPath = "users/" + tmpUserData.getUid();
		DatabaseReference refTemp = FirebaseDatabase.getInstance().getReference().child(firebaseUserListPath);
		RLLogger.d(TAG, "firebaseUpdateUserData: " + refTemp.toString());
		newUser = false;
		refTemp.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				RLLogger.d(TAG, dataSnapshot.toString());
				boolean needsUpdate = false;
				// Picks the second provider entry when there are at least two, otherwise the
				// first: size 2 gives index 1, size 1 gives index 0. The same rule appears in
				// setAuthenticatedUser and both provider methods, so they agree on which provider
				// is meant.
				int userProviderIndex = 1 <= tmpUserData.getProviderData().size() - 1 ? 1 : 0;
				final UserInfo userInfo = tmpUserData.getProviderData().get(userProviderIndex);
				final String userProvider = userInfo.getProviderId();
				// The provider's own email wins over the one passed in; atEmail is only a
				// fallback.
				String email = atEmail;
				if (userInfo.getEmail() != null){
					email  = userInfo.getEmail();
				}
				// An existing record is stale when any of the three fields differs; a missing
				// record marks the user as new and always gets written.
				if (dataSnapshot.getValue() != null) {
					if (dataSnapshot.child("provider_id").getValue().toString().compareTo(userInfo.getUid()) != 0) {
						needsUpdate = true;
					}
					if (dataSnapshot.child("provider").getValue().toString().compareTo(userProvider) != 0) {
						needsUpdate = true;
					}
					if (email != "" && (dataSnapshot.child("email").getValue() == null || dataSnapshot.child("email").getValue().toString().compareTo(email) != 0)) {
						needsUpdate = true;
					}
				} else {
					newUser = true;
					needsUpdate = true;
				}
				if (needsUpdate) {
					// setValue replaces the whole node, so any field left out of this map, such as
					// a null display name, is removed from the stored record.
					Map<String, Object> newPostRef =
							new HashMap<>();
					newPostRef.put("provider", userProvider);
					if (userInfo.getUid() != null)
						newPostRef.put("provider_id", userInfo.getUid());
					if (userInfo.getDisplayName() != null)
						newPostRef.put("displayName", userInfo.getDisplayName());
					if (email != "")
						newPostRef.put("email", email);

					DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("users/" + tmpUserData.getUid());
					ref.setValue(newPostRef, new DatabaseReference.CompletionListener() {
						@Override
						public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
							if (databaseError != null) {
								System.out.println("Data could not be saved. " + databaseError.getMessage() + " details: " + databaseError.getDetails());
							} else {
								System.out.println("Data saved successfully.");
							}
						}
					});
				}

				// Reached after the read whether or not a write was started; the write result is
				// only printed.
				if (listener != null) {
					userLoggedIn(true);
				} else {
					RLLogger.e(TAG, "We need a listener for FirebaseLogin!");
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				System.out.println("The read failed: " + databaseError.getMessage());
				if (listener != null) {
					RLLogger.d(TAG, "error 2");
					userLoggedIn(false);
				} else {
					RLLogger.e(TAG, "We need a listener for FirebaseLogin!");
				}
			}
		});
	}

	/**
	 * Claims the email for this uid by writing email_lookup/<key>, then moves on to
	 * firebaseUpdateUserData. If neither the provider entry nor atEmail gives an email, noEmail is
	 * called and nothing is written. A null user is reported as a failed login.
	 */
	private void setAuthenticatedUser(final FirebaseUser tmpUserData, final String atEmail) {
		if (tmpUserData != null) {
			RLLogger.d(TAG, "given Email: " + atEmail);
			int userProviderIndex = 1 <= tmpUserData.getProviderData().size() - 1 ? 1 : 0;
			final String provider = tmpUserData.getProviderData().get(userProviderIndex).getProviderId();
			RLLogger.d(TAG, "provider found: " + provider + " " + tmpUserData.getProviderId());
			RLLogger.d(TAG, "email: " + tmpUserData.getEmail() + " " + tmpUserData.getProviderData().get(userProviderIndex).getEmail()+ " " + tmpUserData.getProviderData().get(userProviderIndex).getEmail());
			String firebaseChildName = "";

			String email = atEmail;
			if (tmpUserData.getProviderData().get(userProviderIndex).getEmail() != null) {
				email = tmpUserData.getProviderData().get(userProviderIndex).getEmail();
				firebaseChildName = email.replace(".", ",");
				RLLogger.d(TAG, "email: " + email);
			} else {
				if (atEmail != null && !atEmail.isEmpty()) {
					firebaseChildName = atEmail.replace(".", ",");
				}else{
					RLLogger.d(TAG, "no email");
					listener.noEmail();
					return;
				}
			}
			final String finalEmail = email;

			DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("email_lookup/" + firebaseChildName);
			ref.setValue(tmpUserData.getUid(), new DatabaseReference.CompletionListener() {
				@Override
				public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
					// A failed claim is shown as the email already belonging to another sign-in
					// method. providerName lists the two methods other than the current one:
					// google.com gives "Facebook or Email", and any provider other than google.com
					// or facebook.com gives "Facebook or Google".
					if (databaseError != null) {
						if (listener != null) {
							RLLogger.d(TAG, "email claimed: failed");
							String providerName = provider.equals("google.com") ?
									"Facebook or Email" :
									provider.equals("facebook.com") ?
										"Google or Email" :
										"Facebook or Google";
							String errorMessage = context.getResources().getString(R.string.email_claim_error_first)
									+ " " + finalEmail + " " + context.getResources().getString(R.string.email_claim_error_second)
									+ " " + providerName + " before?";
							listener.error(errorMessage);
						} else {
							RLLogger.e(TAG, "We need a listener for FirebaseLogin!");
						}
					} else {
						RLLogger.d(TAG, "email claimed: success");
						firebaseUpdateUserData(tmpUserData, finalEmail);
					}
				}
			});
		} else {
			if (listener != null) {
				RLLogger.d(TAG, "error 3");
				userLoggedIn(false);
			} else {
				RLLogger.e(TAG, "We need a listener for FirebaseLogin!");
			}
		}
		RLLogger.d(TAG, "setAuthenticatedUser");
		// Runs at once, before the claim write returns, so isAuthenticated can be true while
		// isLoggedIn is still false. The no-email path skips it by returning early, and a null
		// user clears it.
		firebaseUser = tmpUserData;
	}

	/**
	 * Passes a Firebase credential sign-in on to setAuthenticatedUser, carrying the email obtained
	 * before sign-in so it can stand in when the provider entry has none.
	 */
	private class AuthCompletionListener implements OnCompleteListener<AuthResult> {
		private String userEmail = "";

		AuthCompletionListener (String email) {
			super();
			this.userEmail = email;
		}

		@Override
		public void onComplete(@NonNull Task<AuthResult> task) {
			RLLogger.d(TAG, "signInWithCredential:onComplete:" + task.isSuccessful());

			if (!task.isSuccessful()) {
				RLLogger.d(TAG, "Authentication failed: " + task.getException().getMessage());
				userLoggedIn( false);
			} else {
				FirebaseUser user = task.getResult().getUser();

				setAuthenticatedUser(user, userEmail);
			}
		}
	}

	/**
	 * Records the outcome and forwards it; listener must be non-null here.
	 */
	private void userLoggedIn(boolean success) {
		isUserLoggedIn = success;
		listener.userAuthenticated(success);
	}

	public boolean isLoggedIn() {
		return isUserLoggedIn;
	}

	public boolean isNewUser() {
		return newUser;
	}

	/**
	 * Returns true when a sign-in was started or an existing Facebook user was accepted, and false
	 * when a user with another provider is already signed in. With no current user it first asks
	 * the Graph API for the profile email, and only with a non-empty email does it sign in to
	 * Firebase using the same access token.
	 */
	public boolean authenticateWithFacebook(final AccessToken finalResult) {
		boolean returnThis = false;
		if (firebaseUser == null) {
			returnThis = true;
			RLLogger.d(TAG, "requestin facebook email");
			GraphRequest request = GraphRequest.newMeRequest(
					finalResult,
					new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject object, GraphResponse response) {
							if (response.getError() != null) {
								String errorMessage = response.getError().getErrorMessage();
								RLLogger.d(TAG, "facebook email failed: " + errorMessage);
								userLoggedIn(false);
							} else {
								String email = object.optString("email");
								RLLogger.d(TAG, "got email: " + email);
								if (email != "") {
									AuthCredential credential = FacebookAuthProvider.getCredential(finalResult.getToken());
									AuthCompletionListener completionListener = new AuthCompletionListener(email);
									firebaseAuth.signInWithCredential(credential)
											.addOnCompleteListener(completionListener);
								} else {
									listener.noEmail();
								}
							}
						}
					});
			Bundle parameters = new Bundle();
			// Only the listed fields are returned, so email has to be named here.
			parameters.putString("fields", "id,name,email");
			request.setParameters(parameters);
			request.executeAsync();
		} else {
			// With a user already signed in, no new sign-in is attempted; the result depends only
			// on whether that user's chosen provider entry is facebook.com.
			int userProviderIndex = 1 <= firebaseUser.getProviderData().size() - 1 ? 1 : 0;
			if (firebaseUser.getProviderData().get(userProviderIndex).getProviderId().equals("facebook.com")) {
				if (listener != null) {
					userLoggedIn(true);
				} else {
					RLLogger.e(TAG, "We need a listener for FirebaseLogin!");
				}
				returnThis = true;
			} else {
				if (listener != null) {
					RLLogger.d(TAG, "error 5: " + userProviderIndex + " " + firebaseUser.getProviderData().get(userProviderIndex).getProviderId());
					userLoggedIn(false);
				} else {
					RLLogger.e(TAG, "We need a listener for FirebaseLogin!");
				}
			}
		}
		return returnThis;
	}

	/**
	 * Follows the same pattern as authenticateWithFacebook, but the Google account already carries
	 * its ID token and email, so the Firebase sign-in starts at once. It returns false only when a
	 * non-Google user is already signed in.
	 */
	public boolean authenticateWithGoogle(GoogleSignInResult result) {
		if(firebaseUser == null) {
			AuthCredential credential = GoogleAuthProvider.getCredential(result.getSignInAccount().getIdToken(), null);
			AuthCompletionListener completionListener = new AuthCompletionListener(result.getSignInAccount().getEmail());
			firebaseAuth.signInWithCredential(credential).addOnCompleteListener(completionListener);
			return true;
		} else {
			int userProviderIndex = 1 <= firebaseUser.getProviderData().size() - 1 ? 1 : 0;
			if (firebaseUser.getProviderData().get(userProviderIndex).getProviderId().equals("google.com")) {
				if (listener != null) {
					userLoggedIn(true);
				} else {
					RLLogger.e(TAG, "We need a listener for FirebaseLogin!");
				}
				return true;
			} else {
				if (listener != null) {
					RLLogger.d(TAG, "error 1: " + firebaseUser.getProviderData().get(userProviderIndex).getProviderId());
					userLoggedIn(false);
				} else {
					RLLogger.e(TAG, "We need a listener for FirebaseLogin!");
				}
			}
		}
		return false;
	}



	/**
	 * Always returns true at once; the outcome arrives later through setAuthenticatedUser or
	 * listener.error.
	 */
	public boolean createUserWithEmail(final String email, String password) {
		RLLogger.d(TAG, "createUserWithEmail start");
		firebaseAuth.createUserWithEmailAndPassword(email, password)
				.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(@NonNull Task<AuthResult> task) {
						RLLogger.d(TAG, "createUserWithEmail:onComplete:" + task.isSuccessful());
						String errorMessage = "";

						if(task.isSuccessful()) {
							FirebaseUser user = task.getResult().getUser();
							setAuthenticatedUser(user, email);
						} else {
							// This default message is kept for FirebaseAuthUserCollisionException,
							// whose catch is empty; rethrowing the task exception lets the catch
							// order pick a message by exception type.
							errorMessage = "Email already in use, please try again.";

							try {
								throw task.getException();
							} catch(FirebaseAuthWeakPasswordException e){
								errorMessage = "Weak password, please try again.";
							} catch(FirebaseAuthUserCollisionException e) {
							} catch(FirebaseAuthInvalidUserException e){
								errorMessage = "An Error occured";
							}catch (Exception e) {
								RLLogger.e(TAG, e.getMessage());
								errorMessage = "An Error occured";
							}

							listener.error(errorMessage);
						}
					}
				});

		return true;
	}

	/**
	 * Always returns true at once; any failure, including a wrong email or password, is reported
	 * with one fixed message through listener.error.
	 */
	public boolean loginUserWithEmail(final String email, String password) {
		firebaseAuth.signInWithEmailAndPassword(email, password)
				.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(@NonNull Task<AuthResult> task) {
						RLLogger.d(TAG, "signInWithEmail:onComplete:" + task.isSuccessful());

						if(!task.isSuccessful()) {
							RLLogger.d(TAG, "signInWithEmail:failed: " + task.getException().getMessage());
							listener.error("Failed, Email or Password wrong.");
						} else {
							FirebaseUser user = task.getResult().getUser();
							setAuthenticatedUser(user, email);
						}
					}
				});

		return true;
	}

	/**
	 * Signs out only when a user is held, clearing both firebaseUser and isUserLoggedIn; returns
	 * true either way.
	 */
	public boolean logout() {
		if (this.firebaseUser != null) {
			FirebaseAuth.getInstance().signOut();
			RLLogger.d(TAG, "logout");
			this.firebaseUser = null;
			isUserLoggedIn = false;
			PlacesBeenApp.getInstance().loggedIn(true);
		} else {
			RLLogger.d(TAG, "Not authenticated, can't log out");
		}

		return true;
	}

	/**
	 * Needs a signed-in user, since getAuthData() is dereferenced at once. users/<uid> is cleared
	 * only once its stored email has been read, so its email_lookup entry can be removed as well.
	 */
	public void firebaseDeleteUserData() {
		final FirebaseUser userdata = getAuthData();
		final DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
		String firebaseUserListPath = "users/" + userdata.getUid();
		DatabaseReference refTemp = rootRef.child(firebaseUserListPath);
		refTemp.child("email/").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				RLLogger.d(TAG, dataSnapshot.toString());

				if (dataSnapshot.getValue() != null) {
					String email = dataSnapshot.getValue().toString();
					String firebaseChildName = email.replace(".", ",");
					DatabaseReference ref = rootRef.child("email_lookup/" + firebaseChildName);
					ref.setValue(null);
				}
				refTemp.setValue(null);
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				System.out.println("The read failed: " + databaseError.getMessage());
			}
		});
	}

	/**
	 * Deletes only the auth account. The database records are removed by firebaseDeleteUserData,
	 * which reads getAuthData and so needs firebaseUser still set.
	 */
	public void deleteUser() {
		if (firebaseUser != null) firebaseUser.delete();
	}

	/**
	 * True whenever firebaseUser is set, even if the database step has not finished; compare
	 * isLoggedIn.
	 */
	public boolean isAuthenticated () {
		if (firebaseUser != null) {
			RLLogger.d(TAG,"firebaseUser != null");
			return true;
		} else {
			RLLogger.d(TAG,"firebaseUser == null");
			return false;
		}
	}

	public void setAuthenticationListener(UserAuthenticatedListener listener) {
		this.listener = listener;
	}

	public FirebaseUser getAuthData() {
		return this.firebaseUser;
	}

	public void setPasswordResetEmail(String email, final ResetPasswordEmailListener resetListener) {
		firebaseAuth.sendPasswordResetEmail(email)
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						resetListener.done(task.isSuccessful());
					}
				});
	}
}
