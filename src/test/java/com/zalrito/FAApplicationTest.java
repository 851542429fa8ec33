/*
 * Checks that the application object is FAApplication, that it shares its application context and
 * database, and that navdata.db holds every expected table. The file is reopened read-only and
 * sqlite_master is listed, so the check covers the schema on disk rather than the shared helper's
 * view.
 */
package com.zalrito;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FAApplicationTest {

    @Test
    public void applicationStartsAndOpensTheNavigationDatabase() {
        FAApplication app = (FAApplication) RuntimeEnvironment.getApplication();
        assertSame(app.getApplicationContext(), FAApplication.getSharedContext());
        assertTrue(FAApplication.getSharedDatabase() != null);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("navdata.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        Set<String> tables = new HashSet<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        db.close();
        for (String t : new String[]{"point", "doc", "frequency", "runway", "airspace", "plane",
                "map", "weight_station", "cg_limit"}) {
            // The failure message lists the tables found, showing what is there when one is
            // missing.
            assertTrue("missing table " + t + " in " + tables, tables.contains(t));
        }
    }
}
