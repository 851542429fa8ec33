/*
 * Runs the sign-in screen, where the user signs in with Google or Facebook once the usage-terms
 * checkbox is ticked. Each provider path builds a map holding one token under its provider key,
 * plus a User filled from that provider's profile, and both paths end in FinalizeIdentityTask. The
 * Google path is button click, sign-in intent, onActivityResult, handleGoogleSignInResult, then
 * RequestGoogleTokenTask. The Facebook path is LoginButton, callbackManager via onActivityResult,
 * handleFacebookLogin, then a Graph "me" request. FinalizeIdentityTask stamps dates and locale,
 * gets an identity from AccountManager, stores the user, syncs subscriptions, records the
 * agreement day and finishes with RESULT_OK; each failure is reported to CrashHandler and shows a
 * retry dialog.
 */
package com.zalrito;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.zalrito.account.AccountManager;
import com.zalrito.account.model.User;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ixvovo.commons.activity.IBSActivity;
import com.ixvovo.commons.application.CrashHandler;
import com.ixvovo.commons.dialogs.SimpleMessageDialog;
import com.ixvovo.commons.log.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SigninActivity extends IBSActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Request code that marks the Google sign-in result in onActivityResult; every other request
	 * code is handed to the Facebook callback manager.
	 */
	private static final int GOOGLE_SIGN_IN = 1;
	private static final String USER_BIRTHDAY = "user_birthday";
	private static final String FIRST_NAME = "first_name";
	private static final String LAST_NAME = "last_name";
	private static final String EMAIL = "email";
	private static final String BIRTHDAY = "birthday";
	private static final String GOOGLE_DATE_FORMAT = "yyyy-MM-DD";
	private static final String FACEBOOK_DATE_FORMAT = "MM/dd/yy";
	/**
	 * Key for the Facebook token in the logins map given to AccountManager.getIdentityId; the
	 * Google key below plays the same role, and each flow puts exactly one entry.
	 */
	public static final String FACEBOOK_LOGIN_KEY = "graph.facebook.com";
	public static final String GOOGLE_LOGIN_KEY = "accounts.google.com";

	private GoogleApiClient googleApiClient;
	private SignInButton googleSignInButton;
	private CallbackManager callbackManager;
	private LoginButton facebookSignInButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signin);

		// The progress frame stays hidden until a task's onPreExecute shows it, and each task's
		// onPostExecute hides it again.
		findViewById(R.id.signin_progress_frame).setVisibility(View.GONE);

		findViewById(R.id.signin_with_google_btn).setOnClickListener(this);

		// The same server client id feeds the ID token, the server auth code and the
		// GoogleAuthUtil audience in RequestGoogleTokenTask.
		String serverClientId = getString(R.string.google_server_client_id);
		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
		.requestEmail()
		.requestProfile()
		.requestIdToken(serverClientId)
		.requestId()
		.requestServerAuthCode(serverClientId, false)
		.build();

		// enableAutoManage ties the client's connection to this activity's lifecycle and routes
		// unresolvable connection errors to onConnectionFailed.
		googleApiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();

		googleSignInButton = (SignInButton) findViewById(R.id.signin_with_google_btn);
		googleSignInButton.setSize(SignInButton.SIZE_WIDE);
		// The button is given the same scopes that gso requests.
		googleSignInButton.setScopes(gso.getScopeArray());
		googleSignInButton.setColorScheme(SignInButton.COLOR_DARK);

		callbackManager = CallbackManager.Factory.create();
		facebookSignInButton = (LoginButton) findViewById(R.id.signin_with_facebook_btn);
		// Only the email read permission is requested; the birthday field in the Graph request is
		// treated as optional when the response is read.
		facebookSignInButton.setReadPermissions(EMAIL);
		facebookSignInButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				handleFacebookLogin(loginResult);
			}

			@Override
			public void onCancel() {
				Log.v(SigninActivity.this, "User cancelled log in with Facebook");
			}

			@Override
			public void onError(FacebookException exception) {
				handleFacebookError(exception);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == GOOGLE_SIGN_IN) {
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			handleGoogleSignInResult(result);
		} else {
			// Forwarding here is what lets the LoginButton's registered callback receive
			// onSuccess, onCancel or onError.
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View view) {
		signinWithGoogle();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// An unresolvable error has occurred and Google APIs (including Sign-In) will not
		// be available.
		Log.e(SigninActivity.this, "Got error #%d - %s from Google sign in...", connectionResult.getErrorCode(), connectionResult.getErrorMessage());
	}

	public void maskingOnClick(View view) {

	}

	/**
	 * Copies the checkbox state onto both provider buttons, so neither sign-in can start while the
	 * terms are unchecked.
	 */
	public void usageTermAgreedChanged(View v) {
		CheckBox agreedCbx = (CheckBox) findViewById(R.id.signin_agree_usage_cbx);
		facebookSignInButton.setEnabled(agreedCbx.isChecked());
		googleSignInButton.setEnabled(agreedCbx.isChecked());
	}

	/**
	 * Sign in through Google
	 */
	private void signinWithGoogle() {
		Log.v(SigninActivity.this, "Signing in with Google...");
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
		startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
	}

	/**
	 * Finish signing in with google
	 */
	private void handleGoogleSignInResult(GoogleSignInResult result) {
		// On success the token fetch moves to a background task, because GoogleAuthUtil.getToken
		// is a blocking call that must not run on the main thread.
		if (result.isSuccess()) {
			Log.v(SigninActivity.this, "Successfully logged in with Google...");
			new RequestGoogleTokenTask().execute(result);
		} else {
			String message = String.format("Failed to authenticate against Google #%d - %s", result.getStatus().getStatusCode(), result.getStatus().getStatusMessage());
			Log.w(this, message);
			// The failure is reported as a handled exception tagged GOOGLE_CONNECT before the
			// retry dialog is shown.
			CrashHandler.sendHandledException("GOOGLE_CONNECT", message, new Exception(message));

			SimpleMessageDialog.show(this,-1, R.string.error,R.string.sorry_error_signing_you_in_please_try_again,R.string.try_again);
		}
	}

	/**
	 * Handle Facebook log in error
	 */
	private void handleFacebookError(FacebookException exception) {
		String message = String.format("Error login in with Facebook %s - \"%s\"",exception.getClass().getSimpleName(),
				exception.getLocalizedMessage());
		Log.e(this,exception, message);
		CrashHandler.sendHandledException("FACEBOOK_CONNECT", message, exception);
		SimpleMessageDialog.show(this,-1, R.string.error,R.string.sorry_error_signing_you_in_please_try_again,R.string.try_again);
	}

	/**
	 * Facebook login success
	 */
	private void handleFacebookLogin(final LoginResult loginResult) {
		Log.v(this, "Successfully logged in with Facebook...");

		// Declared final so the Graph callback can capture it and pass it to FinalizeIdentityTask.
		final Map<String, String> logins = new HashMap<>();
		logins.put(FACEBOOK_LOGIN_KEY, AccessToken.getCurrentAccessToken().getToken());
		Log.v(this, "Facebook token received");

		GraphRequest request = GraphRequest.newMeRequest(
				loginResult.getAccessToken(),
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {
						Log.i(this, response.toString());
						try {
							//Create user handle identity
							Date birthday = null;
							// Birthday is optional: if it is absent or fails to parse as MM/dd/yy,
							// it stays null and the user is still created. For example, "08/15/90"
							// parses as month 8, day 15, with the two-digit year resolved by
							// SimpleDateFormat.
							if (object.has(BIRTHDAY)) {
								try {
									DateFormat df = new SimpleDateFormat(FACEBOOK_DATE_FORMAT);
									birthday = df.parse(object.getString(BIRTHDAY));
								} catch (Exception e) {
									//Ignore me
								}
							}
							// getString throws JSONException when first_name, last_name or email
							// is missing; that ends in the catch below, and no identity task is
							// started.
							User user = new User(
									object.getString(FIRST_NAME),
									object.getString(LAST_NAME),
									null,
									object.getString(EMAIL),
									birthday
							);
							new FinalizeIdentityTask(logins).execute(user);
						} catch (JSONException e) {
							String message = String.format("Got %s %s while deserializing Facebook connect object...",e.getClass().getSimpleName(),
									e.getMessage());
							Log.e(this, e, message);
							CrashHandler.sendHandledException("FACEBOOK_CONNECT", message, e);
						}
					}
				});
		Bundle parameters = new Bundle();
		// Produces the fields value "first_name, last_name, email,birthday", which names the
		// profile fields the callback reads.
		parameters.putString("fields", String.format("%s, %s, %s,%s", FIRST_NAME, LAST_NAME, EMAIL, BIRTHDAY));
		request.setParameters(parameters);
		// The callback above runs only after the response arrives, so FinalizeIdentityTask is
		// started from there and not from this method.
		request.executeAsync();
	}

	/**
	 * Request google token
	 */
	private class RequestGoogleTokenTask extends AsyncTask<GoogleSignInResult, Integer, User> {

		/**
		 * Set only when doInBackground fails, which is also the only case that returns a null
		 * user; onPostExecute reads it in that case.
		 */
		private Exception exception;
		private ProgressBar progress;
		/**
		 * Filled in doInBackground with the Google token and then handed to FinalizeIdentityTask
		 * in onPostExecute.
		 */
		private Map<String, String> logins;

		@Override
		protected void onPreExecute() {
			Log.v(SigninActivity.this, "Requesting Google token...");
			super.onPreExecute();
			//Start animating something
			progress = (ProgressBar) SigninActivity.this.findViewById(R.id.signin_progress_bar);
			progress.setIndeterminate(true);
			SigninActivity.this.findViewById(R.id.signin_progress_frame).setVisibility(View.VISIBLE);
		}

		@Override
		protected User doInBackground(GoogleSignInResult... resultArr) {

			User user = null;

			try {

				//Obtain google token
				GoogleSignInAccount acct = resultArr[0].getSignInAccount();
				Log.v(this, "Signed in as %s / %s", acct.getDisplayName(), acct.getEmail());

				GoogleApiAvailability api = GoogleApiAvailability.getInstance();
				api.isGooglePlayServicesAvailable(getApplicationContext());

				Account mAccount = new Account(acct.getEmail(), "com.google");
				// The "audience:server:client_id:" scope asks for a token intended for the server
				// client id; it is stored under GOOGLE_LOGIN_KEY.
				String googleToken = GoogleAuthUtil.getToken(SigninActivity.this, mAccount, "audience:server:client_id:"+getString(R.string.google_server_client_id));

				logins = new HashMap<>();
				logins.put(GOOGLE_LOGIN_KEY, googleToken);
				Log.v(SigninActivity.this, "Google token received");

				// The User starts with the display name and email only; first and last names are
				// filled just below when the display name can be split.
				user = new User(null, null, acct.getDisplayName(), acct.getEmail(), null);

				//Try to split up names
				if (acct.getDisplayName() != null && acct.getDisplayName().contains(" ")) {
					// The first two space-separated tokens become first and last name; for
					// example, "Ada Lovelace" gives "Ada" and "Lovelace", and a name with no space
					// leaves both null.
					String[] nameTokens = acct.getDisplayName().split(" ");
					if (nameTokens.length > 1) {
						user.setFirstname(nameTokens[0]);
						user.setLastname(nameTokens[1]);
					}
				}
			} catch (Exception e) {
				exception = e;
				user = null;
			}
			return user;
		}

		@Override
		protected void onPostExecute(User user) {
			super.onPostExecute(user);

			SigninActivity.this.findViewById(R.id.signin_progress_frame).setVisibility(View.GONE);
			// A non-null user means the token was obtained, so logins holds the Google entry that
			// identity creation needs.
			if (user != null) {
				//Sign in
				new FinalizeIdentityTask(logins).execute(user);
			} else {
				String message = String.format("Error login in with Google %s - \"%s\"",
						exception.getClass().getSimpleName(),
						exception.getLocalizedMessage());
				Log.e(this, exception, message);
				CrashHandler.sendHandledException("GOOGLE_CONNECT", message, exception);
				SimpleMessageDialog.show(SigninActivity.this, -1, R.string.error, R.string.sorry_error_signing_you_in_please_try_again, R.string.try_again);
			}

		}
	}

	/**
	 * Create an identity for the user
	 */
	private class FinalizeIdentityTask extends AsyncTask<User, Integer, Boolean> {

		private ProgressBar progress;
		private Map<String, String> logins;

		public FinalizeIdentityTask(Map<String, String> logins) {
			this.logins = logins;
		}

		@Override
		protected void onPreExecute() {
			Log.v(SigninActivity.this, "Creating identity...");
			super.onPreExecute();
			//Start animating something
			progress = (ProgressBar) SigninActivity.this.findViewById(R.id.signin_progress_bar);
			progress.setIndeterminate(true);
			SigninActivity.this.findViewById(R.id.signin_progress_frame).setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(User... userArr) {
			Boolean result;
			try {
				//Use this for the first shown setting
				SharedPreferences settings = SigninActivity.this.getSharedPreferences(
						SigninActivity.this.getString(R.string.prefs_filename), Context.MODE_PRIVATE);
				// -1 means the first-shown time was never stored.
				long shownV1GettingStarted = settings.getLong(SigninActivity.this.getString(R.string.pref_key_first_shown_getting_started), -1);
				//Set subscribed
				if (shownV1GettingStarted != -1) {
					userArr[0].setSubscribed(new Date(shownV1GettingStarted));
				} else {
					userArr[0].setSubscribed(new Date());
				}
				//Set last logged in
				userArr[0].setLastLoggedIn(new Date());
				//Set country
				userArr[0].setCountry(Locale.getDefault().getISO3Country());
				//Set language
				userArr[0].setLanguage(Locale.getDefault().getLanguage());
				//Set locale - Example: en_US, en_GB,...
				userArr[0].setLocale(Locale.getDefault().toString());
				// The identity is resolved from the provider token first, then the user account is
				// set and subscriptions are synced; an exception at any step skips the rest and
				// returns false.
				String identityId = AccountManager.getInstance().getIdentityId(logins);
				Log.v(SigninActivity.this, "Signed in with identity = %s", identityId);
				AccountManager.getInstance().setUserAccount(userArr[0]);
				AccountManager.getInstance().syncSubscriptions();
				result = true;
			} catch (Exception e) {
				String message = String.format("Got %s %s while creating identity...",e.getClass().getSimpleName(),
						e.getMessage());
				Log.e(SigninActivity.this, e, message);
				CrashHandler.sendHandledException("CREATE_IDENTITY", message, e);
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			SigninActivity.this.findViewById(R.id.signin_progress_frame).setVisibility(View.GONE);
			// Only a successful identity records the agreement time and closes the screen with
			// RESULT_OK; a failure keeps the screen open behind a retry dialog.
			if (result) {
				Log.v(SigninActivity.this, "Identity created...");
				//Record the usage terms agreement time, rounded down to the day
				SharedPreferences settings = SigninActivity.this.getSharedPreferences(
						SigninActivity.this.getString(R.string.prefs_filename), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong(SigninActivity.this.getString(R.string.pref_key_disclaimer_agreed_time), 
						(System.currentTimeMillis() / 86400000L) * 86400000L);
				// apply writes to memory at once and to disk asynchronously, so finishing right
				// after it does not wait on the disk write.
				editor.apply();
				SigninActivity.this.setResult(RESULT_OK);
				SigninActivity.this.finish();
			} else {
				SimpleMessageDialog.show(SigninActivity.this,-1, R.string.error,R.string.sorry_error_signing_you_in_please_try_again,
						R.string.try_again);
			}
		}
	}

}
