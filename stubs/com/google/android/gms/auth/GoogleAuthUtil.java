/*
 * Stand-in for Google Play services' token service (see README: stubs/). Google can't be reached
 * here: the token is the one that the device's account store (android.accounts.AccountManager)
 * holds for the account and scope. It makes none up: without one, getToken throws.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

    public static String getToken(Context context, Account account, String scope) throws IOException {
        String token;
        try {
            token = AccountManager.get(context).blockingGetAuthToken(account, scope, true);
        } catch (Exception e) {
            // This stub throws only IOException, while Play services also throws
            // GoogleAuthException.
            throw new IOException("Could not get a token for " + account.name + ": " + e.getMessage(), e);
        }
        if (token == null) {
            throw new IOException("No token for " + account.name + " and " + scope);
        }
        return token;
    }
}
