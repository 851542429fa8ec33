/*
 * Stand-in for the Facebook SDK's Graph API request (see README: stubs/). The Graph API can't be
 * reached here: a "me" request answers, on the main thread, with the fields asked for (the
 * "fields" parameter, comma separated; all when absent) and the id, out of the profile that the
 * login returned with the access token. Without a token it answers an error and no object.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = execute();
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    private GraphResponse execute() {
        if (accessToken == null || accessToken.profile == null) {
            return new GraphResponse(null, "An active access token must be used to query information about the current user.");
        }
        try {
            JSONObject me = new JSONObject();
            me.put("id", accessToken.getUserId());
            String fields = parameters.getString("fields");
            if (fields == null) {
                for (Iterator<String> keys = accessToken.profile.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    me.put(key, accessToken.profile.get(key));
                }
            } else {
                for (String field : fields.split(",")) {
                    field = field.trim();
                    if (accessToken.profile.has(field)) {
                        me.put(field, accessToken.profile.get(field));
                    }
                }
            }
            return new GraphResponse(me, null);
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
    }
}
