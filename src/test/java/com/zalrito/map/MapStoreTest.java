/*
 * Robolectric tests that drive the map store activity through a map's life: catalogue listing,
 * download through the system DownloadManager, unpacking into the app's map store, deletion, a
 * failed download and an update. setUp builds a zip holding one tile and serves its folder through
 * LocalWebServer as maps.example; each test then writes the maps.json catalogue before opening the
 * activity. download() taps the button, runs the started MapDownloadService by hand and reads the
 * download id from the database. completeDownload() then plays the host: it fetches the file, sets
 * the request status and broadcasts completion. HostDownloadManager.fetched is static, so tearDown
 * must empty it.
 */
package com.zalrito.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zalrito.FAApplication;
import com.zalrito.MapStoreActivity;
import com.zalrito.R;
import com.zalrito.SandboxDrawableInflaterShadow;
import com.zalrito.map.sources.MapDirectory;
import com.zalrito.map.sources.MapDownloadService;
import com.zalrito.utils.FileUtils;
import com.zalrito.DataTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.LocalWebServer;

/**
 * HostDownloadManager is the DownloadManager shadow whose static fetched map completeDownload
 * fills with downloaded files by id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostDownloadManager.class, SandboxDrawableInflaterShadow.class})
public class MapStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File server;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted before any activity or service is built, so code that
        // checks the storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new File(app.getCacheDir(), "maps.example");
        File zip = new File(server, "archives/paris.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry sits at zoom 11 to match the catalogue's minZoom and maxZoom; after
            // install the tests expect it at fa_map_42/11/1037/706.png, with the archive's top
            // folder replaced by the map's own.
            zos.putNextEntry(new ZipEntry("paris/11/1037/706.png"));
            // Only the first four bytes of the PNG signature; the tests check that the file
            // exists, not its content.
            zos.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
            zos.closeEntry();
        }
        LocalWebServer.start().serveFiles("maps.example", server);
    }

    @After
    public void tearDown() throws Exception {
        // Served files and fetched downloads would otherwise leak into the next test.
        LocalWebServer.start().clear();
        HostDownloadManager.fetched.clear();
    }

    /** The catalogue: one map, created the given number of seconds ago. */
    private void writeCatalogue(long createdSecondsAgo) throws Exception {
        // creationDate is in Unix seconds: with 86400 it is one day before now, which is newer
        // than the two-day-old download date set in the update test.
        String json = "[{\"faId\":42,\"name\":\"Paris\",\"groupName\":\"Europe\",\"description\":\"Paris area\","
                + "\"author\":\"Test\",\"sourceName\":\"Test charts\",\"sourceUrl\":\"http://maps.example/archives/paris.zip\","
                + "\"sourceType\":\"DEFAULT\",\"fileExtension\":\"png\",\"minZoom\":11,\"maxZoom\":11,\"downloadSize\":2048,"
                + "\"creationDate\":" + (System.currentTimeMillis() / 1000 - createdSecondsAgo) + "}]";
        Files.write(new File(server, "maps.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    // Polls through DataTestSupport and then asserts, so a wait that times out fails the test
    // instead of running on with stale state.
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        DataTestSupport.waitFor(condition);
        assertTrue(condition.call());
    }

    private static ExpandableListView openStore(MapStoreActivity activity) throws Exception {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandable_list);
        // The adapter appears only once the catalogue has loaded, which happens asynchronously
        // after setup.
        waitFor(() -> list.getExpandableListAdapter() != null);
        return list;
    }

    // Builds a fresh view of group 0's first child on each call, so the text reflects the
    // adapter's current data rather than a stale view.
    private static View child(ExpandableListView list) {
        return list.getExpandableListAdapter().getChild(0, 0) == null ? null
                : list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
    }

    private static String status(ExpandableListView list) {
        return ((TextView) child(list).findViewById(R.id.mapStoreItemStatusFld)).getText().toString();
    }

    private Cursor map42() {
        // 42 is the faId of the catalogue's only map.
        return FAApplication.getSharedDatabase().getMaps("fa_id = ?", new String[] { "42" });
    }

    private MapDirectory installedMap() {
        Cursor c = map42();
        MapDirectory map = null;
        // A missing record yields null, which tests use to check that the map was dropped.
        if (c.moveToFirst()) map = new MapDirectory(c);
        c.close();
        return map;
    }

    /** The host's part of a download: fetch the file, mark it done, tell the app. */
    private void completeDownload(long id, int status) throws Exception {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Gets back the request the app enqueued, to learn its URI and set its status.
        DownloadManager.Request request = ((ShadowDownloadManager) Shadow.extract(dm)).getRequest(id);
        ShadowDownloadManager.ShadowRequest shadowRequest = Shadow.extract(request);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            File file = new File(app.getCacheDir(), "download-" + id);
            // Copies the served archive into cache as download-<id>; only a successful download
            // registers a file, so a failed one leaves nothing to read.
            try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath());
            }
            HostDownloadManager.fetched.put(id, file);
        }
        // Set before the broadcast so the app's receiver reads the final status when it queries
        // the download.
        shadowRequest.setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Runs the completion receiver on the main looper before returning, so the caller sees its
        // effects at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Kept so a test can destroy the service it started.
    private ServiceController<MapDownloadService> downloadService;

    /** Taps download in the store and runs the service the app starts. */
    private long download(MapStoreActivity activity, ExpandableListView list) {
        child(list).findViewById(R.id.mapStoreItemDownloadBtn).performClick();
        // The click only asks for the service to start; Robolectric does not run it, so the test
        // builds and starts it itself with start id 1.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MapDownloadService.class.getName(), service.getComponent().getClassName());
        downloadService = Robolectric.buildService(MapDownloadService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        MapDirectory map = installedMap();
        // Enqueuing leaves the record in DOWNLOADING with the id that completeDownload must
        // answer.
        assertEquals(MapDirectory.Status.DOWNLOADING, map.getDirectoryStatus());
        return map.getDownloadId();
    }

    @Test
    public void downloadsInstallsAndDeletesAMap() throws Exception {
        writeCatalogue(86400);
        MapStoreActivity activity = Robolectric.buildActivity(MapStoreActivity.class).setup().get();
        ExpandableListView list = openStore(activity);
        // Group 0's title comes from the catalogue's groupName.
        assertEquals("Europe", list.getExpandableListAdapter().getGroup(0) == null ? null
                : ((TextView) list.getExpandableListAdapter().getGroupView(0, true, null, list).findViewById(R.id.text)).getText());
        assertTrue(status(list), status(list).startsWith(activity.getString(R.string.not_installed)));

        long id = download(activity, list);
        completeDownload(id, DownloadManager.STATUS_SUCCESSFUL);
        File store = new File(FileUtils.getAppDirPath(app, ".map_store"));
        // The last steps of the unpacking: the record's copy beside the map, the archive deleted
        waitFor(() -> new File(store, "fa_map_42.json").isFile() && !new File(store, "paris.zip").exists());
        assertEquals(MapDirectory.Status.AVAILABLE, installedMap().getDirectoryStatus());
        MapDirectory map = installedMap();
        // The map is unpacked into fa_map_<faId> inside the store folder.
        assertEquals(new File(store, "fa_map_42").getAbsolutePath(), map.getPath());
        assertTrue(new File(store, "fa_map_42/11/1037/706.png").isFile());
        assertTrue(map.isActive());
        assertTrue(status(list), status(list).startsWith(activity.getString(R.string.installed_and_up_to_date)));

        child(list).findViewById(R.id.mapStoreItemDeleteBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion runs asynchronously, so the test waits for the record to go before checking the
        // files.
        waitFor(() -> installedMap() == null);
        assertFalse(new File(store, "fa_map_42").exists());
        assertFalse(new File(store, "fa_map_42.json").exists());
    }

    @Test
    public void failedDownloadDropsTheMapAndReportsTheError() throws Exception {
        writeCatalogue(86400);
        MapStoreActivity activity = Robolectric.buildActivity(MapStoreActivity.class).setup().get();
        ExpandableListView list = openStore(activity);
        long id = download(activity, list);
        completeDownload(id, DownloadManager.STATUS_FAILED);

        // No wait is needed here: the looper idled in completeDownload, so the record is already
        // dropped.
        assertNull(installedMap());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        String message = ((TextView) error.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith(activity.getString(R.string.sorry_error_downloading_map)));
        assertTrue(status(list), status(list).startsWith(activity.getString(R.string.not_installed)));

        // Stopped by the system, the service no longer listens for finished downloads.
        downloadService.destroy();
        // Destroying the service must unregister its completion receiver.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }

    @Test
    public void offersTheUpdateOfAMapTheCatalogueHoldsANewerVersionOf() throws Exception {
        // An installed record written straight to the database with no files on disk; its download
        // date, two days ago in milliseconds, is older than the catalogue's one-day-old creation
        // date.
        MapDirectory installed = new MapDirectory();
        installed.setFaId(42);
        installed.setName("Paris");
        installed.setPath(new File(FileUtils.getAppDirPath(app, ".map_store"), "fa_map_42").getAbsolutePath());
        installed.setActive(true);
        installed.setDownloadDate(System.currentTimeMillis() - 2 * 86400000L);
        FAApplication.getSharedDatabase().insertOrUpdate("map", installed.getRecord());
        writeCatalogue(86400);

        MapStoreActivity activity = Robolectric.buildActivity(MapStoreActivity.class).setup().get();
        ExpandableListView list = openStore(activity);
        assertTrue(status(list), status(list).startsWith(activity.getString(R.string.installed_update_available)));
        // The download button stays enabled for an installed map when an update is offered.
        assertTrue(child(list).findViewById(R.id.mapStoreItemDownloadBtn).isEnabled());

        // The update replaces the installed map
        long id = download(activity, list);
        completeDownload(id, DownloadManager.STATUS_SUCCESSFUL);
        File store = new File(FileUtils.getAppDirPath(app, ".map_store"));
        waitFor(() -> new File(store, "fa_map_42.json").isFile() && !new File(store, "paris.zip").exists());
        assertTrue(new File(store, "fa_map_42/11/1037/706.png").isFile());
        // The reinstall resets the download date to the present, so the map then counts as up to
        // date.
        assertTrue(installedMap().getDownloadDate() > System.currentTimeMillis() - 60000);
        assertTrue(status(list), status(list).startsWith(activity.getString(R.string.installed_and_up_to_date)));
    }
}
