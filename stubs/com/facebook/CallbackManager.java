/*
 * Stand-in for the Facebook SDK's callback manager (see README: stubs/). Facebook's login screen
 * can't be had here: the LoginButton starts the intent ACTION_LOGIN for a result, and whatever
 * answers it returns RESULT_OK with the extras "access_token", "user_id" and "profile" (the
 * user's profile as a JSON object) for a login, or RESULT_CANCELED. onActivityResult hands that
 * result to the callback registered for the request code: a token becomes the current access
 * token and a login result; a result without one is an error. Nothing is granted on its own.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {

    public static final String ACTION_LOGIN = "com.facebook.LOGIN";

    private final Map<Integer, FacebookCallback<LoginResult>> callbacks = new HashMap<>();

    private CallbackManager() {
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerCallback(int requestCode, FacebookCallback<LoginResult> callback) {
        callbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return true;
        }
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode != Activity.RESULT_OK || token == null || token.isEmpty()) {
            callback.onError(new FacebookException("Facebook login returned no access token"));
            return true;
        }
        JSONObject profile;
        try {
            String profileJson = data.getStringExtra("profile");
            // A missing profile extra becomes an empty object, so the "me" request later answers
            // with the id alone.
            profile = new JSONObject(profileJson == null ? "{}" : profileJson);
        } catch (JSONException e) {
            callback.onError(new FacebookException("Unreadable profile: " + e.getMessage()));
            return true;
        }
        AccessToken accessToken = new AccessToken(token, data.getStringExtra("user_id"), profile);
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
        return true;
    }
}
