/*
 * Turns a Navigation into a versioned JSON record and stores it in the navigations dataset under
 * the navigation's name. saveNavigation copies the flight plan legs, the name and three durations
 * into the nested JsonNavigation and serializes it. The record is written only after serialization
 * succeeds, so a failure leaves the dataset unchanged and returns false.
 */
package com.zalrito.account;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.utils.Constants;
import com.ixvovo.commons.application.CrashHandler;
import com.ixvovo.commons.json.JsonUtils;
import com.ixvovo.commons.log.Log;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Dataset object for navigations
 */
class NavigationStore extends GenericStore<Navigation> {

    protected NavigationStore(CognitoCachingCredentialsProvider credentialsProvider) {
        super(Navigation.class, AccountManager.DATASET_NAVIGATIONS, credentialsProvider);
    }

    /**
     * Saves (or modifies) navigation object in the dataset (times are stored in seconds)
     * @param navigation
     */
    protected boolean saveNavigation(Navigation navigation) {

        String navJson;
        boolean success;

        try {

            JsonNavigation jsonNavigation = new JsonNavigation();
            jsonNavigation.legs = navigation.getFlightPlan();
            jsonNavigation.name = navigation.getName();
            // Integer division turns milliseconds into whole seconds and truncates the remainder,
            // e.g. 90000 becomes 90 and 1500 becomes 1.
            jsonNavigation.approachTime = navigation.getApproachTime() / 1000;
            jsonNavigation.taxiTime = navigation.getTaxiTime() / 1000;
            jsonNavigation.securityMarginTime = navigation.getSecurityMarginTime() / 1000;

            navJson = jsonNavigation.toJsonString();
            success = true;

        } catch (IOException e) {

            String msg = String.format("Got %s %s while serializing navigation <%s>...", e.getClass().getSimpleName(), e.getMessage(), navigation.getName());
            Log.e(this, e, msg);
            CrashHandler.sendHandledException("NAVIGATION_STORE", msg, e);

            return false;

        }

        // The name is the record key, so saving another navigation with the same name replaces the
        // stored one.
        getDataset().put(navigation.getName(), navJson);
        return success;

    }


    private static class JsonNavigation extends JsonConvertible {

        public String name;
        /**
         * Nothing in saveNavigation changes it, so every record written here carries 1.
         */
        public int jsonVersion = 1;
        public ArrayList<Leg> legs = new ArrayList<Leg>();
        public long taxiTime = 0;
        public long approachTime = 0;
        public long securityMarginTime = 0;

        public JsonNavigation() {
        }

        /**
         * Reads JSON with the same date pattern and UTC time zone that toJsonString uses to write
         * it.
         */
        public static JsonNavigation initFromJson(String jsonUser) throws IOException {
            return JsonUtils.convertJsonToObject(jsonUser, JsonNavigation.class, null, "yyyy-MM-dd HH:mm:ss", Constants.UTC_TIME_ZONE);
        }

    }



}
