/*
 * Stores each Plane as a JSON record in the planes dataset, using the plane's own JSON
 * serialization.
 */
package com.zalrito.account;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.zalrito.navigation.Plane;
import com.ixvovo.commons.application.CrashHandler;
import com.ixvovo.commons.log.Log;

import java.io.IOException;

/**
 * Dataset object for planes
 */
class PlaneStore extends GenericStore<Plane> {

    protected PlaneStore(CognitoCachingCredentialsProvider credentialsProvider) {
        super(Plane.class, AccountManager.DATASET_PLANES, credentialsProvider);
    }

    /**
     * Saves (or modifies) plane object in the dataset
     * @param plane
     */
    protected boolean savePlane(Plane plane) {

        String planeJson;
        boolean success;

        try {

            // If serialization fails, the error is logged and reported and false is returned
            // before anything is written.
            planeJson = plane.toJsonString();
            success = true;

        } catch (IOException e) {

            String msg = String.format("Got %s %s while serializing plane <%s>...", e.getClass().getSimpleName(), e.getMessage(), plane.getCallSign());
            Log.e(this, e, msg);
            CrashHandler.sendHandledException("PLANE_STORE", msg, e);

            return false;

        }

        // The call sign is the record key, so a plane with a call sign already in the dataset
        // overwrites that record.
        getDataset().put(plane.getCallSign(), planeJson);
        return success;

    }

}
