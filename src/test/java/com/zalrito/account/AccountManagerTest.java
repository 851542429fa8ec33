/*
 * Checks that AccountManager stores planes, navigations and the user record in Cognito Sync
 * datasets, and that it syncs them only once a subscription with cloud sync is active. A fresh
 * manager is installed for the test and AsyncTask work runs on the calling thread. A second
 * CognitoSyncManager on the same application reads the datasets back to check what was written.
 * After each sync call the main looper is idled so that callbacks land before the asserts.
 */
package com.zalrito.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.regions.Regions;
import com.zalrito.account.model.User;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.Waypoint;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    private Context app;
    private CognitoSyncManager cloud;

    /** The app makes its AccountManager once per process; each test starts with a new one on its application. */
    public static AccountManager newAccountManager() throws Exception {
        Constructor<AccountManager> c = AccountManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        Field instance = AccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, c.newInstance());
        return AccountManager.getInstance();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Running AsyncTask work inline means each manager call has finished its background part
        // before the next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Built on the same application and region as the manager's datasets, so it sees the
        // records the manager writes.
        cloud = new CognitoSyncManager(app, Regions.EU_WEST_1,
                new CognitoCachingCredentialsProvider(app, "pool", Regions.EU_WEST_1));
    }

    private Dataset dataset(String name) {
        return cloud.openOrCreateDataset(name);
    }

    private String lastLoggedIn() throws Exception {
        // Returns the lastLoggedIn text from the JSON in the account dataset's "user" record; the
        // assertions test only its leading year.
        return new JSONObject(dataset(AccountManager.DATASET_ACCOUNT).get("user")).getString("lastLoggedIn");
    }

    @Test
    public void storesPlanesAndNavigationsAndSyncsThemOnlyWithACloudSubscription() throws Exception {
        AccountManager am = newAccountManager();
        // The observer records the name of each dataset it is told about; the list is synchronized
        // so adds from any thread land in it.
        List<String> synced = Collections.synchronizedList(new ArrayList<String>());
        am.registerSyncObserver((name, status) -> synced.add(name));
        // Gives the manager a login token under an identity provider key before anything is saved.
        am.getIdentityId(Collections.singletonMap("accounts.google.com", "token-1"));

        Plane plane = new Plane();
        plane.setCallSign("F-GABC");
        assertTrue(am.savePlane(plane));
        Navigation nav = new Navigation(app);
        nav.setName("NCE-MRS");
        nav.addLeg(new Leg(new Waypoint(43.66, 7.21, "LFMN", "Nice"), new Waypoint(43.44, 5.22, "LFML", "Marseille")));
        assertTrue(am.saveNavigation(nav));
        // Planes are keyed by call sign and navigations by name, each stored as JSON; the
        // navigation keeps its legs with their end waypoints.
        assertEquals("F-GABC", new JSONObject(dataset(AccountManager.DATASET_PLANES).get("F-GABC")).getString("callSign"));
        JSONObject navJson = new JSONObject(dataset(AccountManager.DATASET_NAVIGATIONS).get("NCE-MRS"));
        assertEquals("LFML", navJson.getJSONArray("legs").getJSONObject(0).getJSONObject("to").getString("name"));

        // The default subscription does not sync to the cloud
        am.syncDatasets(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(synced.isEmpty());
        // The plane record is still marked modified because nothing went to the cloud.
        assertTrue(dataset(AccountManager.DATASET_PLANES).getAllRecords().get(0).isModified());

        // Subscriptions granted to the account: the best valid one is picked
        Dataset subscriptions = dataset(AccountManager.DATASET_SUBSCRIPTIONS);
        // Worked through: expired (priority 50) ended before now and future (60) starts later,
        // which leaves gold (10) and basic (5). Gold has the higher priority and is the only one
        // with cloudSync.
        subscriptions.put("gold", "{\"id\":\"gold\",\"cloudSync\":true,\"validFrom\":\"2020-01-01 00:00:00\",\"validTo\":null,\"priority\":10}");
        subscriptions.put("expired", "{\"id\":\"expired\",\"cloudSync\":false,\"validFrom\":\"2019-01-01 00:00:00\",\"validTo\":\"2020-01-01 00:00:00\",\"priority\":50}");
        subscriptions.put("future", "{\"id\":\"future\",\"cloudSync\":false,\"validFrom\":\"2999-01-01 00:00:00\",\"validTo\":null,\"priority\":60}");
        subscriptions.put("basic", "{\"id\":\"basic\",\"cloudSync\":false,\"validFrom\":\"2020-01-01 00:00:00\",\"validTo\":null,\"priority\":5}");
        User user = new User("Ann", "Pilot", "Ann Pilot", "ann@example.com", null);
        // The epoch date shows whether the stored lastLoggedIn was replaced; after the first
        // syncSubscriptions it no longer starts with 1970.
        user.setLastLoggedIn(new Date(0));
        am.setUserAccount(user);
        am.syncSubscriptions();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gold", am.getCurrentSubscrition().getId());
        assertFalse(lastLoggedIn().startsWith("1970"));

        // The user record is updated once a day only
        am.setUserAccount(user);
        am.syncSubscriptions();
        shadowOf(Looper.getMainLooper()).idle();
        // After the second round the stored value starts with 1970 again, the date the user object
        // carries.
        assertTrue(lastLoggedIn().startsWith("1970"));

        synced.clear();
        am.syncDatasets(false);
        shadowOf(Looper.getMainLooper()).idle();
        // With gold active, exactly the planes and navigations datasets are reported, and the
        // plane record is no longer marked modified.
        assertEquals(2, synced.size());
        assertTrue(synced.containsAll(List.of(AccountManager.DATASET_PLANES, AccountManager.DATASET_NAVIGATIONS)));
        assertFalse(dataset(AccountManager.DATASET_PLANES).getAllRecords().get(0).isModified());

        // Nothing pending: nothing to sync
        synced.clear();
        am.syncDatasets(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(synced.isEmpty());
    }
}
