/*
 * Stand-in for Google's sign-in calls (see README: stubs/). Google's sign-in screen can't be had
 * here: getSignInIntent names it (action ACTION_SIGN_IN, with the requested scopes), and whatever
 * answers that intent returns the chosen account as the extras "email" and "displayName" of its
 * result. getSignInResultFromIntent reads them back; without an e-mail address (cancelled, or no
 * account) the sign-in failed. Nothing is granted here on its own.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        if (options != null) {
            ArrayList<String> scopes = new ArrayList<>();
            for (Scope scope : options.getScopeArray()) {
                scopes.add(scope.toString());
            }
            intent.putStringArrayListExtra("scopes", scopes);
            intent.putExtra("serverClientId", options.getIdTokenClientId());
        }
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        // This stub fails without an e-mail address, while Google's sign-in without requestEmail
        // succeeds and getEmail gives null.
        if (email == null || email.isEmpty()) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "Sign-in cancelled or no account chosen"));
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("displayName"), email), new Status(0, null));
    }
}
