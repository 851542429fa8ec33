/*
 * Drives the sign-in screen through its Google and Facebook paths and checks what a sign-in leaves
 * behind. Each test first ticks the usage agreement, which enables both sign-in buttons. It then
 * answers the started sign-in activity with a result, as the platform would deliver it, and idles
 * the main looper. The checks cover whether the screen is finishing, the stored preferences
 * (agreement time, provider and token) and the user record read back from the synced account
 * dataset. Background tasks run inline from setUp, so their results are in place once the looper
 * is idle.
 */
package com.zalrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.regions.Regions;
import com.zalrito.account.AccountManager;
import com.zalrito.account.AccountManagerTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest {

    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This is the preference file the assertions read back for agreement time, provider and
        // token.
        prefs = app.getSharedPreferences(app.getString(R.string.prefs_filename), Context.MODE_PRIVATE);
        // AsyncTask work runs on the calling thread, so it has finished before each assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AccountManagerTest.newAccountManager();
    }

    private SigninActivity agreeTerms() {
        SigninActivity activity = Robolectric.buildActivity(SigninActivity.class).setup().get();
        View google = activity.findViewById(R.id.signin_with_google_btn);
        View facebook = activity.findViewById(R.id.signin_with_facebook_btn);
        // Both buttons start disabled, and ticking the usage box enables both.
        assertFalse(google.isEnabled() || facebook.isEnabled());
        activity.findViewById(R.id.signin_agree_usage_cbx).performClick();
        assertTrue(google.isEnabled() && facebook.isEnabled());
        return activity;
    }

    private JSONObject storedUser() throws Exception {
        // A sync manager in the same region reads the account dataset, whose user entry holds the
        // profile as JSON text.
        CognitoSyncManager sm = new CognitoSyncManager(app, Regions.EU_WEST_1,
                new CognitoCachingCredentialsProvider(app, "pool", Regions.EU_WEST_1));
        return new JSONObject(sm.openOrCreateDataset(AccountManager.DATASET_ACCOUNT).get("user"));
    }

    @Test
    public void signsInWithGoogleAndStoresTheAgreement() throws Exception {
        Account account = new Account("ann.pilot@example.com", "com.google");
        android.accounts.AccountManager deviceAccounts = android.accounts.AccountManager.get(app);
        shadowOf(deviceAccounts).addAccount(account);
        // The token is set for the audience scope of the app's server client id, and the
        // assertions below expect the screen to store exactly this token.
        deviceAccounts.setAuthToken(account,
                "audience:server:client_id:" + app.getString(R.string.google_server_client_id), "google-token-1");

        SigninActivity activity = agreeTerms();
        ShadowActivity shadow = shadowOf(activity);

        // Cancelled at Google: the terms stay unaccepted and the screen stays
        activity.findViewById(R.id.signin_with_google_btn).performClick();
        Intent signIn = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(signIn, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        // -1 is the default passed to getLong, so this checks that no agreement time was stored
        // after the cancel.
        assertEquals(-1, prefs.getLong(app.getString(R.string.pref_key_disclaimer_agreed_time), -1));

        activity.findViewById(R.id.signin_with_google_btn).performClick();
        signIn = shadow.getNextStartedActivityForResult().intent;
        // A successful result carries the email and a display name, and the stored user record is
        // expected to hold that name as separate first and last names.
        shadow.receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("email", "ann.pilot@example.com").putExtra("displayName", "Ann Pilot"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // An agreement time above zero shows the terms were recorded only on the successful
        // sign-in.
        assertTrue(prefs.getLong(app.getString(R.string.pref_key_disclaimer_agreed_time), -1) > 0);
        assertEquals("accounts.google.com", prefs.getString(app.getString(R.string.pref_key_sign_in_provider), null));
        assertEquals("google-token-1", prefs.getString(app.getString(R.string.pref_key_sign_in_token), null));
        assertTrue(AccountManager.getInstance().hasUserAccount());

        JSONObject user = storedUser();
        assertEquals("Ann", user.getString("firstname"));
        assertEquals("Pilot", user.getString("lastname"));
        assertEquals("ann.pilot@example.com", user.getString("email"));
        assertEquals("USA", user.getString("country"));
        assertEquals("en_US", user.getString("locale"));
        // The subscription and last-login fields must both be present and not null.
        assertFalse(user.isNull("subscribed") || user.isNull("lastLoggedIn"));
    }

    @Test
    public void signsInWithFacebook() throws Exception {
        SigninActivity activity = agreeTerms();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.signin_with_facebook_btn).performClick();
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        // The Facebook result carries the token, a user id and the profile as a JSON string.
        shadow.receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", "fb-token-7").putExtra("user_id", "1007")
                .putExtra("profile", "{\"first_name\":\"Bob\",\"last_name\":\"Flyer\",\"email\":\"bob@example.com\",\"birthday\":\"04/23/80\",\"hometown\":\"Nice\"}"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals("graph.facebook.com", prefs.getString(app.getString(R.string.pref_key_sign_in_provider), null));
        assertEquals("fb-token-7", prefs.getString(app.getString(R.string.pref_key_sign_in_token), null));
        JSONObject user = storedUser();
        assertEquals("Bob", user.getString("firstname"));
        assertEquals("bob@example.com", user.getString("email"));
        // The profile's birthday is kept, while its hometown is not copied into the user record.
        assertFalse(user.isNull("birthday"));
        assertNull(user.opt("hometown"));
    }
}
