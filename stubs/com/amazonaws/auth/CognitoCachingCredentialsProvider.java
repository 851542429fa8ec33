/*
 * Stand-in for AWS Cognito's caching credentials provider (see README: stubs/). Cognito can't be
 * reached here. The provider holds the sign-in logins (provider domain -> token) that the app
 * gives it; an identity and session credentials are had only for such logins, never on its own:
 * the identity id is derived from the pool and the logins and cached on the device, like the
 * real provider caches it, and a session lasts an hour. Without logins, getIdentityId, refresh
 * and getCredentials throw.
 */
package com.amazonaws.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.regions.Regions;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class CognitoCachingCredentialsProvider {

    private static final String PREFS_NAME = "com.amazonaws.android.auth";
    private static final long SESSION_DURATION = 3600 * 1000L;

    private final String identityPoolId;
    private final Regions region;
    private final SharedPreferences cache;
    private Map<String, String> logins = new HashMap<>();
    private Date sessionExpiration;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
        this.region = region;
        this.cache = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized void setLogins(Map<String, String> logins) {
        this.logins = new HashMap<>(logins);
        this.sessionExpiration = null;
    }

    public synchronized Map<String, String> getLogins() {
        return logins;
    }

    public String getCachedIdentityId() {
        return cache.getString(identityPoolId + ".identityId", null);
    }

    public synchronized String getIdentityId() {
        if (logins.isEmpty()) {
            throw new IllegalStateException("No logins: Cognito gives no identity without a sign-in");
        }
        StringBuilder key = new StringBuilder(identityPoolId);
        for (Map.Entry<String, String> login : new TreeMap<>(logins).entrySet()) {
            key.append('|').append(login.getKey()).append('=').append(login.getValue());
        }
        String identityId = region.getName() + ":" + UUID.nameUUIDFromBytes(key.toString().getBytes(StandardCharsets.UTF_8));
        cache.edit().putString(identityPoolId + ".identityId", identityId).apply();
        return identityId;
    }

    public synchronized void refresh() {
        getIdentityId();
        sessionExpiration = new Date(System.currentTimeMillis() + SESSION_DURATION);
    }

    /**
     * Returns nothing in this stub, unlike the SDK, whose getCredentials returns the session
     * credentials.
     */
    public synchronized void getCredentials() {
        if (sessionExpiration == null || sessionExpiration.before(new Date())) {
            refresh();
        }
    }

    public synchronized Date getSessionCredentitalsExpiration() {
        return sessionExpiration;
    }
}
