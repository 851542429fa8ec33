/*
 * Stand-in for the Facebook SDK's access token (see README: stubs/): the token and user id that
 * the Facebook login screen returned, with the profile it returned for that user, which is what
 * the Graph "me" request answers from here. There is no current token until a login succeeds.
 */
package com.facebook;

import org.json.JSONObject;

public class AccessToken {

    /**
     * The current token is kept in memory only here, while the Facebook SDK caches it across
     * launches.
     */
    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    final JSONObject profile;

    public AccessToken(String token, String userId, JSONObject profile) {
        this.token = token;
        this.userId = userId;
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
