/*
 * Checks that the manifest names FaBackupAgent as the backup agent and that its shared-preferences
 * helper backs up the file the app's preferences are written to. It reads BackupAgentHelper
 * internals by reflection to reach the helper stored under PREFERENCES_BACKUP and its preference
 * groups, then confirms that the group's XML file exists.
 */
package com.zalrito.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

import com.zalrito.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FaBackupAgentTest {

    /**
     * Reads a private field declared on class c, which can be a superclass of o's class.
     */
    private static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void manifestBackupAgentBacksUpTheFileThePreferencesAreIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String agentName = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).backupAgentName;
        assertEquals(FaBackupAgent.class.getName(), agentName);

        String prefsFile = app.getString(R.string.prefs_filename);
        app.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_key_aip_subscriptions), "BE;FR;").commit();

        FaBackupAgent agent = Robolectric.buildBackupAgent(FaBackupAgent.class).create().get();
        Object dispatcher = field(BackupAgentHelper.class, agent, "mDispatcher");
        Map<?, ?> helpers = (Map<?, ?>) field(dispatcher.getClass(), dispatcher, "mHelpers");
        SharedPreferencesBackupHelper helper = (SharedPreferencesBackupHelper) helpers.get("PREFERENCES_BACKUP");
        String[] groups = (String[]) field(SharedPreferencesBackupHelper.class, helper, "mPrefGroups");
        assertArrayEquals(new String[]{prefsFile}, groups);
        // A preference group maps to shared_prefs/<name>.xml in the data directory.
        assertTrue(new File(app.getDataDir(), "shared_prefs/" + groups[0] + ".xml").isFile());
    }
}
