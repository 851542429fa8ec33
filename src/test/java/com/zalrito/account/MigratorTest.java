/*
 * Checks that Migrator copies planes from the local database and serialized flight-plan files into
 * the account's Cognito Sync datasets. External storage is reported as mounted and a fresh
 * AccountManager is installed before the old data is written. A separate CognitoSyncManager then
 * reads the planes and navigations datasets back.
 */
package com.zalrito.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.regions.Regions;
import com.zalrito.FAApplication;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.PlaneUtils;
import com.zalrito.navigation.Waypoint;
import com.zalrito.utils.FileUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MigratorTest {

    @Test
    public void movesDatabasePlanesAndFlightPlanFilesIntoTheAccountStore() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted so getWritableAppDir can return the flight-plan
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AccountManagerTest.newAccountManager();

        Plane plane = new Plane();
        plane.setCallSign("F-HXYZ");
        PlaneUtils.savePlane(plane, FAApplication.getSharedDatabase());

        File fpDir = FileUtils.getWritableAppDir(app, "flightplans");
        // A subdirectory sits next to the plan file while the migration runs.
        new File(fpDir, "archive").mkdir();
        Navigation nav = new Navigation(app);
        nav.setName("CAN-AVN");
        nav.addLeg(new Leg(new Waypoint(43.54, 6.95, "LFMD", "Cannes"), new Waypoint(43.90, 4.90, "LFMV", "Avignon")));
        // The plan is written with Java serialization under the .fpn name, and migrateNavigations
        // turns it back into a navigation.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(fpDir, "CAN-AVN.fpn")))) {
            oos.writeObject(nav);
        }

        assertTrue(Migrator.getInstance().migratePlanes());
        assertTrue(Migrator.getInstance().migrateNavigations());

        CognitoSyncManager cloud = new CognitoSyncManager(app, Regions.EU_WEST_1,
                new CognitoCachingCredentialsProvider(app, "pool", Regions.EU_WEST_1));
        assertNotNull(cloud.openOrCreateDataset(AccountManager.DATASET_PLANES).get("F-HXYZ"));
        JSONObject migrated = new JSONObject(cloud.openOrCreateDataset(AccountManager.DATASET_NAVIGATIONS).get("CAN-AVN"));
        // The single leg survives the move.
        assertEquals(1, migrated.getJSONArray("legs").length());
    }
}
