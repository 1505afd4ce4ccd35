/*
 * Runs the sign-in screen. The user can log in with Google, with Facebook, or with an email and
 * password entered on a separate screen, or can skip as a guest. Each provider result goes to the
 * app singleton's FirebaseLogin, which reports back through the UserAuthenticatedListener
 * callbacks of one of the auth tasks. That task's worker thread polls its running flag until a
 * callback clears it, then waits for union, country and state data before updateUI(true) finishes
 * the screen. onStart first tries an automatic login: an existing Firebase user, then a Facebook
 * token, then a silent Google sign-in. The logout and isStartActivity flags come from the
 * launching intent.
 */
package com.norvator.countriesbeen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Listens for clicks on the three login controls and for GoogleApiClient connection events; only
 * onConnected does any work.
 */
public class LoginActivity extends AppCompatActivity implements
        View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks
{

	/**
	 * Request codes that onActivityResult uses to route results; any other code is passed to the
	 * Facebook callback manager.
	 */
	private static final int RC_SIGN_IN = 101;
	private static final int EMAIL_LOGIN_INFO = 102;
	private static final String TAG = "PB-LoginActivity";
	/**
	 * Read from the ACTION_LOGOUT extra. While true, onStart skips the automatic sign-in, and
	 * onConnected signs out and clears the flag once the Google client connects.
	 */
	private boolean logout = false;
	private GoogleApiClient googleApiClient;
	private TextView debugTextView;
	private ProgressDialog progressDialog;
	/**
	 * Read from the ACTION_START_ACTIVITY extra, default true; when false, a successful login only
	 * finishes this screen without opening the map.
	 */
	private boolean isStartActivity =  true;
	/**
	 * Intent extra keys a caller sets to request a logout or to suppress opening the map after
	 * login.
	 */
	public static String ACTION_LOGOUT = "ActionLogOut";
	public static String ACTION_START_ACTIVITY = "ActionStartActivity";
	private static String ANALYTICS_CATEGORY = "Login Activity";
	/**
	 * Set by onActivityResult after the email screen returns OK, consumed by onResume, and cleared
	 * in EmailAuthTask.onPostExecute. While it is non-null, onStart does not try the automatic
	 * sign-in.
	 */
	private EmailAuthData emailLoginData = null;
	/**
	 * The running email login, so that onResume starts no second one with the same credentials.
	 */
	private EmailAuthTask emailAuthTask = null;

	// Facebook
	private CallbackManager callbackManager;
	/**
	 * Turns Facebook token changes into a FacebookAuthTask or into the visible login layout; it is
	 * stopped in onDestroy.
	 */
	private AccessTokenTracker accessTokenTracker;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_login);
		((SignInButton)findViewById(R.id.sign_in_button)).setOnClickListener(this);

		// Defaults to no logout when the activity is started without extras.
		logout = false;
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null)
		{
			logout = bundle.getBoolean(ACTION_LOGOUT, false);
			isStartActivity = bundle.getBoolean(ACTION_START_ACTIVITY, true);
			bundle.remove(ACTION_LOGOUT);
			bundle.remove(ACTION_START_ACTIVITY);
		}

		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
				.requestEmail()
				.build();

		// Build a GoogleApiClient with access to the Google Sign-In API and the
		// options specified by gso.
		googleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.enableAutoManage(this,  this  /* OnConnectionFailedListener */)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();

		// The progress overlay stays hidden until a task or a pending silent sign-in shows it.
		findViewById(R.id.progressBarLayout).setVisibility(View.GONE);

		// Customize sign-in button for the requested scopes.
		SignInButton signInButton = (SignInButton)findViewById(R.id.sign_in_button);
		signInButton.setSize(SignInButton.SIZE_STANDARD);
		// The button shows the same scopes the sign-in options request.
		signInButton.setScopes(gso.getScopeArray());

		// Facebook Stuff
		FacebookSdk.sdkInitialize(getApplicationContext());
		// Receives the Facebook login results that onActivityResult does not match against its own
		// request codes.
		callbackManager = CallbackManager.Factory.create();

		LoginButton facebookLoginButton = (LoginButton) findViewById(R.id.facebook_login_button);
		facebookLoginButton.setReadPermissions("email");

		// Test hash
		try
		{
			PackageInfo info = getPackageManager().getPackageInfo(
					"com.norvator.countriesbeen", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures)
			{
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{

		}
		catch (NoSuchAlgorithmException e)
		{

		}

		accessTokenTracker = new AccessTokenTracker()
		{
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
			{
				// Reads the SDK's current token instead of the parameters; a null token means
				// logged out, so the login layout is shown.
				AccessToken token = AccessToken.getCurrentAccessToken();
				if (token != null)
					handleSignInResult(token);
				else
				{
					RLLogger.d(TAG,"updateUI 1");
					updateUI(false);
				}
			}
		};

		// onSuccess is left empty because a successful login changes the current token, and the
		// tracker above then starts the FacebookAuthTask. Cancel and error show the layout and a
		// failure toast.
		facebookLoginButton.registerCallback(callbackManager,
				new FacebookCallback<LoginResult>()
				{
					@Override
					public void onSuccess(LoginResult loginResult)
					{

					}

					@Override
					public void onCancel()
					{
						RLLogger.d(TAG,"updateUI 2");
						updateUI(false);
						loginFailed("Facebook");
					}

					@Override
					public void onError(FacebookException exception)
					{
						RLLogger.d(TAG,"updateUI 3: "+exception.getMessage());
						updateUI(false);
						loginFailed("Facebook");
					}
				});


		findViewById(R.id.email_login_button).setOnClickListener(this);
		((TextView)findViewById(R.id.skip_login)).setOnClickListener(this);

		// The logout flag is passed on to the quote lookup; a null quote leaves the quote views as
		// they are and is logged.
		TravelQuotes.Quote travelQuote = PlacesBeenApp.getInstance().getTravelQuote(logout);
		if(travelQuote!=null)
		{
			((TextView) findViewById(R.id.travel_quote)).setText(travelQuote.text);
			((TextView) findViewById(R.id.travel_quote_author)).setText(travelQuote.author);
		}
		else
			RLLogger.e(TAG, "error generating travel quote");

	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		// Google sign-out needs a connected client, so a logout requested by the intent is
		// deferred until here. Clearing the flag makes later reconnections keep the session.
		if(logout)
		{
			signOut();
			logout = false;
		}
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Google sign-in results are handled here as a user action, so a failure shows a toast.
		if (requestCode == RC_SIGN_IN)
		{
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			handleSignInResult(result, false);
		}
		else if (requestCode == EMAIL_LOGIN_INFO)
		{
			// Only RESULT_OK stores credentials; a cancelled email screen leaves emailLoginData
			// unchanged. The login itself starts in onResume, which runs after this callback.
			if (resultCode == RESULT_OK)
			{
				RLLogger.d(TAG, "back from email activity");
				emailLoginData = new EmailAuthData();
				// Maps the email screen's mode string to one of the EmailAuthData constants. A
				// missing or unknown mode leaves mode null, and onResume then starts no task.
				String mode = data.getStringExtra("mode");
				if(mode!=null)
				{
					if (mode.equals("mode_create"))
					{
						RLLogger.d(TAG, "Mode Create");
						// mode is assigned the constant object itself, so the == comparisons in
						// EmailAuthTask.doInBackground match it.
						emailLoginData.mode = emailLoginData.CREATE_MODE;
					} else if (mode.equals("mode_login"))
					{
						RLLogger.d(TAG, "Mode Login");
						emailLoginData.mode = emailLoginData.LOGIN_MODE;
					}
				}
				emailLoginData.email = data.getStringExtra("email");
				emailLoginData.pwd = data.getStringExtra("pwd");
			}
		}
		else
		{
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * silentSignIn is true for the automatic attempt in onStart. A failed silent attempt just
	 * shows the login layout with no failure toast, while a failed button sign-in also calls
	 * loginFailed.
	 */
	private void handleSignInResult(GoogleSignInResult result, boolean silentSignIn)
	{
		if (result.isSuccess())
		{
			new GoogleAuthTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
		} else
		{
			RLLogger.d(TAG,"updateUI 5");
			updateUI(false);
			if(!silentSignIn)
			{
				RLLogger.d(TAG, " Status: " + result.getStatus());
				loginFailed("Google");
			}
		}
	}


	/**
	 * Every Facebook token goes through Firebase authentication; the task reports the outcome in
	 * its onPostExecute.
	 */
	private void handleSignInResult(AccessToken token)
	{
		new FacebookAuthTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
	}

	/**
	 * Shows a long toast near the top, pushed down by 1.5 times the support action bar height. For
	 * example, a 56 px bar gives an offset of 84 px. Without an action bar, the
	 * NullPointerException is reported and the offset stays 0.
	 */
	private void loginFailed(String provider)
	{
		int actionBarHeight = 0;
		try
		{
			actionBarHeight = this.getSupportActionBar().getHeight();
		} catch (NullPointerException e)
		{
			PlacesBeenApp.getInstance().sendException(e, false);
		}
		String error = provider + " login failed!";
		Toast message = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG);
		message.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (actionBarHeight * 1.5));
		message.show();
	}

	@Override
	public void onClick(View v)
	{
		// Facebook's LoginButton is not routed here; it works through the callback registered in
		// onCreate.
		switch (v.getId())
		{
			case R.id.sign_in_button:
				signIn();
				break;
			case R.id.email_login_button:
				openEmailLogin();
				break;
			case R.id.skip_login:
				skipLogin();
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back is ignored on the login screen
	}

	/**
	 * Skips the confirmation dialog when GUEST_LOGIN_DO_NOT_ASK is stored as true in the
	 * package-named preferences. Otherwise only the positive button continues as guest, and the
	 * negative button just logs an event and leaves the screen as it is.
	 */
	private void skipLogin()
	{
		PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Skip Login");
		SharedPreferences countriesBeenPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		boolean ask = countriesBeenPrefs.getBoolean(MyAppPreferences.GUEST_LOGIN_DO_NOT_ASK, false);
		if(!ask)
		{
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Skip Login Pos");
					startGuestLogin();
				}
			};
			DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Skip Login Neg");
				}
			};
			Dialog dlg = DialogTools.SkipLoginDialog(this, positiveListener, negativeListener);
			dlg.show();
		}
		else
		{
			PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Skip Login Auto");
			startGuestLogin();
		}
	}

	/**
	 * Marks the session as not logged in before PrepareUserDataTask loads the local data and opens
	 * the map.
	 */
	private void startGuestLogin()
	{
		PlacesBeenApp.getInstance().loggedIn(false);
		new PrepareUserDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The entered credentials come back through onActivityResult under EMAIL_LOGIN_INFO.
	 */
	void openEmailLogin()
	{
		PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Open Email Login");
		Intent intent = new Intent(LoginActivity.this, EmailLoginActivity.class);
		startActivityForResult(intent, EMAIL_LOGIN_INFO);
	}

	private void signIn()
	{
		// Tapping the Google button does nothing while the client is not yet connected.
		if(googleApiClient.isConnected())
		{
			Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
			startActivityForResult(signInIntent, RC_SIGN_IN);
		}
	}

	/**
	 * Clears the user data first, then signs out of Google (only when connected), Facebook and
	 * Firebase. The login layout is shown at once, and shown again when the asynchronous Google
	 * sign-out reports back.
	 */
	private void signOut()
	{
		PlacesBeenApp.getInstance().clearUserData();
		if(googleApiClient.isConnected())
		{
			Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
					new ResultCallback<com.google.android.gms.common.api.Status>()
					{
						@Override
						public void onResult(@NonNull Status status)
						{
							RLLogger.d(TAG,"updateUI 6");
							updateUI(false);
						}
					});
		}
		LoginManager.getInstance().logOut();

		PlacesBeenApp.getInstance().getFirebaseLogin().logout();

		RLLogger.d(TAG,"updateUI 7");
		updateUI(false);
	}

	/**
	 * Revokes the app's Google grant when the client is connected and shows the layout on
	 * completion. When not connected, it shows the layout and a not-connected toast, placed as in
	 * loginFailed but using the framework action bar.
	 */
	private void revokeAccess()
	{
		if(googleApiClient.isConnected())
		{
			Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(
					new ResultCallback<com.google.android.gms.common.api.Status>()
					{
						@Override
						public void onResult(@NonNull Status status)
						{
							RLLogger.d(TAG,"updateUI 8");
							updateUI(false);
						}
					});
		}
		else
		{
			RLLogger.d(TAG,"updateUI 9");
			updateUI(false);
			int actionBarHeight = 0;
			try
			{
				actionBarHeight = this.getActionBar().getHeight();
			} catch (NullPointerException e)
			{
				PlacesBeenApp.getInstance().sendException(e, false);
			}
			Toast message = Toast.makeText(getApplicationContext(), getResources().getString(R.string.google_api_not_connected), Toast.LENGTH_LONG);
			message.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (actionBarHeight * 1.5));
			message.show();
		}
	}

	/**
	 * true hides the login layout, opens GLMapActivity when isStartActivity allows it, and
	 * finishes this screen; false shows the layout. The progress overlay is hidden in both cases.
	 */
	private void updateUI(boolean signedIn)
	{
		RLLogger.d(TAG,"updateUI: " + signedIn);
		if(signedIn)
		{
			findViewById(R.id.login_layout).setVisibility(View.INVISIBLE);
			// open the map unless the caller asked not to start an activity
			if(isStartActivity)
				this.startActivity(new Intent(getBaseContext(),GLMapActivity.class));
			this.finish();
		}
		else
		{
			findViewById(R.id.login_layout).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
	}

	/**
	 * Called from the auth tasks' callbacks and dialog buttons, whose thread can vary. On the main
	 * looper it uses the threaded update variant; on any other thread it calls updateData
	 * directly.
	 */
	private void prepareUserData()
	{
		RLLogger.d(TAG, "starting loadVisitedList");
		PlacesBeenApp.getInstance().loadVisitedList();
		PlacesActivityList.getInstance().loadData();
		RLLogger.d(TAG, "starting getUnionDataHelper().updateData()");

		if(Looper.myLooper() == Looper.getMainLooper())
			PlacesBeenApp.getInstance().getUnionDataHelper().updateDataInThread();
		else
			PlacesBeenApp.getInstance().getUnionDataHelper().updateData();
	}

	/**
	 * hide keeps the dialog instance, so showProgressDialog reuses it instead of building a new
	 * one.
	 */
	private void hideProgressDialog()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.hide();
		}
	}

	/**
	 * The dialog is created lazily on the first call and reused on every later call.
	 */
	private void showProgressDialog()
	{
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Loading...");
			progressDialog.setIndeterminate(true);
		}

		progressDialog.show();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the Facebook token tracker created in onCreate so it no longer calls into this
		// finished activity.
		accessTokenTracker.stopTracking();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		RLLogger.d(TAG, "onResume");

		// Back from the email login screen with credentials: start the email login
		if (emailLoginData != null)
		{
			RLLogger.d(TAG, "Mode: " + emailLoginData.mode);
			// Starts a login only when no email task is in flight, a mode was recognised, and both
			// email and password are non-empty. Otherwise the data stays as it is and nothing
			// starts.
			if (emailAuthTask == null && emailLoginData.mode != null &&
					!emailLoginData.email.isEmpty() && ! emailLoginData.pwd.isEmpty())
			{
				RLLogger.d(TAG, "Email: " + emailLoginData.email);
				RLLogger.d(TAG, "start EmailAuthTask: " + emailLoginData.toString());
				emailAuthTask = new LoginActivity.EmailAuthTask(this);
				emailAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, emailLoginData);
			}
		}

	}

	@Override
	public void onStart()
	{
		super.onStart();
		RLLogger.d(TAG, "onStart");
		// Try an automatic sign-in unless logging out or returning with email credentials
		if (!logout && emailLoginData == null) {
			// Firebase calls an AuthStateListener once right after it is registered, with the
			// current state, so this callback performs the first automatic-login check.
			final FirebaseAuth localAuth = FirebaseAuth.getInstance();

			localAuth.addAuthStateListener(new FirebaseAuth.AuthStateListener()
			{
				private boolean firstCall = true;

				@Override
				public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth)
				{
					FirebaseUser user = firebaseAuth.getCurrentUser();
					// An already signed-in Firebase user needs no provider step; only the user
					// data is loaded before the map opens.
					if (user != null)
					{
						// User is signed in
						RLLogger.d(TAG, "User is signed in with uid: " + user.getUid());
						new PrepareUserDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else
					{
						// User is signed out
						RLLogger.d(TAG, "No user is signed in.");
						AccessToken aToken = AccessToken.getCurrentAccessToken();
						if (aToken != null)
						{
							// the listener stays registered in this case
							handleSignInResult(aToken);
							return;
						}
						else
						{

							// With no Firebase user and no Facebook token, a silent Google sign-in
							// is tried with the cached account.
							OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
							if (opr.isDone())
							{
								// If the user's cached credentials are valid, the OptionalPendingResult will be "done"
								// and the GoogleSignInResult will be available instantly.
								GoogleSignInResult result = opr.get();
								handleSignInResult(result, true);
							} else
							{
								// Otherwise wait for the silent sign-in to finish.
								findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
								opr.setResultCallback(new ResultCallback<GoogleSignInResult>()
								{
									@Override
									public void onResult(GoogleSignInResult googleSignInResult)
									{
										findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
										handleSignInResult(googleSignInResult, true);
									}
								});
							}
						}
					}

					RLLogger.d(TAG, "remove auth state listener");
					// Removes the listener after one pass, so later auth changes made by the login
					// tasks do not trigger a second automatic login.
					localAuth.removeAuthStateListener(this);
				}
			});
		} else
		{
			RLLogger.d(TAG,"updateUI 4");
			updateUI(false);
		}
	}

	/**
	 * Authenticates a Facebook token with Firebase on a worker thread. The
	 * UserAuthenticatedListener callbacks set success and clear running, which releases the
	 * polling loop in doInBackground.
	 */
	private class FacebookAuthTask extends AsyncTask<AccessToken, Void, Boolean> implements FirebaseLogin.UserAuthenticatedListener
	{
		private Context context;
		/**
		 * Written by the callbacks and read by doInBackground and onPostExecute, which ignores its
		 * result parameter and uses this field.
		 */
		boolean success = false;
		/**
		 * Volatile because callbacks on another thread clear it while doInBackground polls it.
		 */
		volatile boolean running = true;

		FacebookAuthTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			findViewById(R.id.login_layout).setVisibility(View.INVISIBLE);
			findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
		}

		/**
		 * For a new Firebase user with local-only data, a dialog asks whether to keep that data,
		 * and running stays true until a button is pressed, so the worker keeps waiting. The
		 * positive button moves local data to Firebase before loading; all other success paths
		 * load at once.
		 */
		public void userAuthenticated(boolean ok)
		{
			success = ok;
			if (ok)
			{
				PlacesBeenApp.getInstance().loggedIn(true);
				if(PlacesBeenApp.getInstance().getFirebaseLogin().isNewUser())
				{
					if(PlacesBeenApp.getInstance().hasLocalOnlyData())
					{
						PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Use Local Data");
						DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Use Local Data Pos");
								PlacesBeenApp.getInstance().moveLocalToFirebase();
								prepareUserData();
								running = false;
							}
						};
						DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Use Local Data Neg");
								prepareUserData();
								running = false;
							}
						};
						Dialog dlg = DialogTools.UseLocalDataDialog(context, positiveListener, negativeListener);
						dlg.show();
					}
					else
					{
						prepareUserData();
						running = false;
					}
				}
				else
				{
					prepareUserData();
					running = false;
				}
			}
			else
			{
				running = false;
			}
		}

		/**
		 * A failure reported by FirebaseLogin signs out everywhere, releases the worker with
		 * success false, and toasts the given message.
		 */
		public void error(String message)
		{
			signOut();
			success = false;
			running = false;
			int actionBarHeight = 0;
			try
			{
				actionBarHeight = getActionBar().getHeight();
			} catch (NullPointerException e)
			{
				PlacesBeenApp.getInstance().sendException(e, false);
			}
			Toast message1 = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
			message1.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (actionBarHeight * 1.5));
			message1.show();
		}

		/**
		 * Same as error, but the toast shows the no_email_error string resource.
		 */
		public void noEmail()
		{
			signOut();
			success = false;
			running = false;
			String error = getResources().getString(R.string.no_email_error);
			int actionBarHeight = 0;
			try
			{
				actionBarHeight = getActionBar().getHeight();
			} catch (NullPointerException e)
			{
				PlacesBeenApp.getInstance().sendException(e, false);
			}
			Toast message = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG);
			message.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (actionBarHeight * 1.5));
			message.show();
		}

		@Override
		protected Boolean doInBackground(AccessToken... params)
		{
			// The listener is registered before the authenticate call, so every callback for this
			// attempt reaches this task.
			PlacesBeenApp.getInstance().getFirebaseLogin().setAuthenticationListener(this);
			if (PlacesBeenApp.getInstance().getFirebaseLogin().authenticateWithFacebook(params[0]))
			{
                RLLogger.d(TAG, "Authenticatdion worked!");
				try
				{
					// Polls every 30 ms until a callback or dialog button clears running.
					while(running)
					{
						Thread.sleep(30,0);
					}
					// The data waits run only after success, and each is skipped once the task is
					// cancelled.
					if(success)
					{
						if(!isCancelled())
							PlacesBeenApp.getInstance().waitForUnionDataHelperLoaded();

						if(!isCancelled())
							PlacesBeenApp.getInstance().waitForCountriesLoaded();
						if(!isCancelled())
						{
							PlacesBeenApp.getInstance().getUnionDataHelper().waitForStateDataLoaded();
						}
					}
				} catch (InterruptedException e)
				{
					PlacesBeenApp.getInstance().sendException(e, true);
				}
				return success;
			}
			else
			{
				RLLogger.d(TAG, "google authentication failed");
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			RLLogger.d(TAG,"onPostExecute");
			// A failed attempt signs out before the login layout is shown again.
			if(!success)
				signOut();
			updateUI(success);

			findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
			if (!success)
			{
				PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Facebook Login Fail");
				loginFailed("Facebook");
			}
			else
			{
				PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Facebook Login Success");
			}
		}
	}

	/**
	 * Same flow as FacebookAuthTask, but it authenticates a successful GoogleSignInResult with
	 * Firebase.
	 */
	private class GoogleAuthTask extends AsyncTask<GoogleSignInResult, Void, Boolean> implements FirebaseLogin.UserAuthenticatedListener
	{
		private Context context;
		boolean success = false;
		volatile boolean running = true;

		GoogleAuthTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			findViewById(R.id.login_layout).setVisibility(View.INVISIBLE);
			findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
		}

		public void userAuthenticated(boolean ok)
		{
			success = ok;
			if (ok)
			{
				PlacesBeenApp.getInstance().loggedIn(true);
				if(PlacesBeenApp.getInstance().getFirebaseLogin().isNewUser())
				{
					if(PlacesBeenApp.getInstance().hasLocalOnlyData())
					{
						PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Use Local Data");
						DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Use Local Data Pos");
                                PlacesBeenApp.getInstance().moveLocalToFirebase();
                                prepareUserData();
								running = false;
							}
						};
						DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Use Local Data Neg");
								prepareUserData();
								running = false;
							}
						};
						Dialog dlg = DialogTools.UseLocalDataDialog(context, positiveListener, negativeListener);
						dlg.show();
					}
					else
					{
						prepareUserData();
						running = false;
					}
				}
				else
				{
					prepareUserData();
					running = false;
				}
			}
			else
			{
				running = false;
			}
		}

		public void error(String message)
		{
			signOut();
			success = false;
			running = false;
			int actionBarHeight = 0;
			try
			{
				actionBarHeight = getActionBar().getHeight();
			} catch (NullPointerException e)
			{
				PlacesBeenApp.getInstance().sendException(e, false);
			}
			Toast message1 = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
			message1.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (actionBarHeight * 1.5));
			message1.show();
		}

		public void noEmail()
		{
			signOut();
			success = false;
			running = false;
			String error = getResources().getString(R.string.no_email_error);
			int actionBarHeight = 0;
			try
			{
				actionBarHeight = getActionBar().getHeight();
			} catch (NullPointerException e)
			{
				PlacesBeenApp.getInstance().sendException(e, false);
			}
			Toast message = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG);
			message.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (actionBarHeight * 1.5));
			message.show();
		}

		@Override
		protected Boolean doInBackground(GoogleSignInResult... params)
		{
			PlacesBeenApp.getInstance().getFirebaseLogin().setAuthenticationListener(this);
			// A false return from authenticateWithGoogle ends the task at once, without polling,
			// and onPostExecute then sees success still false.
			if (PlacesBeenApp.getInstance().getFirebaseLogin().authenticateWithGoogle(params[0]))
			{
				try
				{
					while(running)
					{
						Thread.sleep(30,0);
					}
					if(success)
					{
						if(!isCancelled())
							PlacesBeenApp.getInstance().waitForUnionDataHelperLoaded();

						if(!isCancelled())
							PlacesBeenApp.getInstance().waitForCountriesLoaded();
						if(!isCancelled())
							PlacesBeenApp.getInstance().getUnionDataHelper().waitForStateDataLoaded();
					}
				} catch (InterruptedException e)
				{
					PlacesBeenApp.getInstance().sendException(e, true);
				}
				return success;
			}
			else
				return false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			RLLogger.d(TAG,"onPostExecute");
			if(!success)
				signOut();
			updateUI(success);

			findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
			if (!success)
			{
				PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Google Login Fail");
				RLLogger.d(TAG, " Status: " + result);
				loginFailed("Google");
			}
			else
			{
				PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Google Login Success");
			}
		}
	}

	/**
	 * Email variant of the auth tasks; it creates an account or logs in depending on
	 * EmailAuthData.mode, and onPostExecute releases the activity's email state.
	 */
	private class EmailAuthTask extends AsyncTask<EmailAuthData, Void, Boolean> implements FirebaseLogin.UserAuthenticatedListener
	{
		private Context context;
		boolean success = false;
		volatile boolean running = true;

		EmailAuthTask(Context context)
		{
			this.context = context;
			RLLogger.d(TAG, "EmailAuthTask");
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			RLLogger.d(TAG, "onPreExecute");
			findViewById(R.id.login_layout).setVisibility(View.INVISIBLE);
			findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
		}

		public void userAuthenticated(boolean ok)
		{
			RLLogger.d(TAG, "userAuthenticated(...): " + ok);
			success = ok;
			if (ok)
			{
				PlacesBeenApp.getInstance().loggedIn(true);
				if(PlacesBeenApp.getInstance().getFirebaseLogin().isNewUser())
				{
					if(PlacesBeenApp.getInstance().hasLocalOnlyData())
					{
						PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Use Local Data");
						DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Use Local Data Pos");
								PlacesBeenApp.getInstance().moveLocalToFirebase();
								prepareUserData();
								running = false;
							}
						};
						DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Use Local Data Neg");
								prepareUserData();
								running = false;
							}
						};
						Dialog dlg = DialogTools.UseLocalDataDialog(context, positiveListener, negativeListener);
						dlg.show();
					}
					else
					{
						prepareUserData();
						running = false;
					}
				}
				else
				{
					prepareUserData();
					running = false;
				}
			}
			else
			{
				running = false;
			}
		}

		public void error(String message)
		{
			RLLogger.d(TAG, "error(...): " + message);
			signOut();
			success = false;
			running = false;
			int actionBarHeight = 0;
			try
			{
				actionBarHeight = getActionBar().getHeight();
			} catch (NullPointerException e)
			{
				PlacesBeenApp.getInstance().sendException(e, false);
			}
			Toast message1 = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
			message1.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (actionBarHeight * 1.5));
			message1.show();
		}

		public void noEmail()
		{
			RLLogger.d(TAG, "noEmail");
			signOut();
			success = false;
			running = false;
			String error = getResources().getString(R.string.no_email_error);
			int actionBarHeight = 0;
			try
			{
				actionBarHeight = getActionBar().getHeight();
			} catch (NullPointerException e)
			{
				PlacesBeenApp.getInstance().sendException(e, false);
			}
			Toast message = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG);
			message.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (actionBarHeight * 1.5));
			message.show();
		}

		@Override
		protected Boolean doInBackground(EmailAuthData... params)
		{
			RLLogger.d(TAG, "doInBackground: " + params[0].mode);
			PlacesBeenApp.getInstance().getFirebaseLogin().setAuthenticationListener(this);
			// Reference comparison against the constants that onActivityResult stored. A false
			// return from the create or login call ends the task without polling.
			if (params[0].mode == params[0].CREATE_MODE )
			{
				if (params[0].mode.isEmpty() || params[0].pwd.isEmpty())
					return false;
				else if (!PlacesBeenApp.getInstance().getFirebaseLogin().createUserWithEmail(params[0].email, params[0].pwd))
					return false;
			}
			else if (params[0].mode == params[0].LOGIN_MODE)
			{
				if (params[0].mode.isEmpty() || params[0].pwd.isEmpty())
					return false;
				else if (!PlacesBeenApp.getInstance().getFirebaseLogin().loginUserWithEmail(params[0].email, params[0].pwd))
					return false;
			}
			// A mode that matches neither constant skips the Firebase call and goes straight to
			// polling.
			try
			{
				while(running)
				{
					Thread.sleep(30,0);
				}
				if(success)
				{
					RLLogger.d(TAG, "TESTDD waiting doInBackground ");
					if (!isCancelled())
					{
						RLLogger.d(TAG, "TESTDD waiting waitForUnionDataHelperLoaded");
						PlacesBeenApp.getInstance().waitForUnionDataHelperLoaded();
					}

					RLLogger.d(TAG, "TESTDD waiting doInBackground ");
					if (!isCancelled())
					{
						RLLogger.d(TAG, "TESTDD waiting waitForCountriesLoaded");
						PlacesBeenApp.getInstance().waitForCountriesLoaded();
					}

					RLLogger.d(TAG, "TESTDD waiting doInBackground ");
					if (!isCancelled())
					{
						RLLogger.d(TAG, "TESTDD waiting waitForStateDataLoaded");
						PlacesBeenApp.getInstance().getUnionDataHelper().waitForStateDataLoaded();
					}
				}
			} catch (InterruptedException e)
			{
				RLLogger.d(TAG, e.toString());
				PlacesBeenApp.getInstance().sendException(e, true);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			RLLogger.d(TAG,"onPostExecute");
			if(!success)
				signOut();
			updateUI(success);
			if (!success)
			{
				PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Email Login Fail");
				RLLogger.d(TAG, " Status: " + result);
				loginFailed("Email");
			}
			else
			{
				PlacesBeenApp.getInstance().sendEvent(ANALYTICS_CATEGORY, "Email Login Success");
			}
			// Clearing both fields lets a later return from the email screen start a new task, and
			// lets onStart try the automatic sign-in again.
			emailLoginData = null;
			emailAuthTask = null;
		}
	}

	/**
	 * Loads the data the map needs for a guest or an already signed-in Firebase user. It always
	 * reports true, and then opens the map through updateUI(true).
	 */
	private class PrepareUserDataTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			findViewById(R.id.login_layout).setVisibility(View.INVISIBLE);
			findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Make sure the data needed after login is loaded: visited list,
			// union data, countries and states
			RLLogger.d(TAG, "TESTDD prepareUserData ");
			RLLogger.d(TAG, "starting loadVisitedList");
			PlacesBeenApp.getInstance().loadVisitedList();
			PlacesActivityList.getInstance().loadData();
			RLLogger.d(TAG, "starting getUnionDataHelper().updateData()");
			// Runs on the worker thread, so the blocking updateData is used rather than the
			// threaded variant.
			PlacesBeenApp.getInstance().getUnionDataHelper().updateData();

			RLLogger.d(TAG, "TESTDD waiting for countries ");
			if (!isCancelled())
			{
				RLLogger.d(TAG, "TESTDD waiting for UnionData DOING ");
				PlacesBeenApp.getInstance().waitForUnionDataHelperLoaded();
			}

			RLLogger.d(TAG, "TESTDD waiting for countries ");
			if (!isCancelled())
			{
				RLLogger.d(TAG, "TESTDD waiting for countries DOING ");
				PlacesBeenApp.getInstance().waitForCountriesLoaded();
			}

			if (!isCancelled())
			{
				PlacesBeenApp.getInstance().getUnionDataHelper().waitForStateDataLoaded();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			RLLogger.d(TAG,"onPostExecute");
			// populateData runs on the main thread only after all the waits in doInBackground have
			// returned or been skipped by cancellation.
			PlacesBeenApp.getInstance().getUnionDataHelper().populateData();
			updateUI(true);
			RLLogger.d(TAG, "TESTDD pnPOstExecute: " + result);
			findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the email screen's result between onActivityResult and the EmailAuthTask started in
	 * onResume.
	 */
	private class EmailAuthData
	{
		/**
		 * These values differ from the intent's "mode_create" and "mode_login" strings;
		 * onActivityResult maps between them.
		 */
		static final String CREATE_MODE = "create_mode";
		static final String LOGIN_MODE = "login_mode";
		String mode;
		String email;
		String pwd;
	}
}
