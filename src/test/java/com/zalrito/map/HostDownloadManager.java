package com.zalrito.map;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Robolectric's DownloadManager fetches nothing and can't tell where a download was stored; here
 * the test does the host's part: it fetches the file, records it with {@link #fetched}, sets the
 * request's status and sends ACTION_DOWNLOAD_COMPLETE. query() answers from that record.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {

    /**
     * Download id to fetched file. The map is static and shared across tests, so it must be
     * cleared after each one.
     */
    public static final Map<Long, File> fetched = new HashMap<>();

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor c = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_DESCRIPTION });
        // Only the ids asked for are answered. An id with no request gives no row.
        for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
            DownloadManager.Request request = getRequest(id);
            if (request != null) {
                ShadowRequest r = Shadow.extract(request);
                File file = fetched.get(id);
                // The local filename stays null until the file is fetched. Failed requests report
                // ERROR_HTTP_DATA_ERROR as the reason, and all others report 0.
                c.addRow(new Object[] { id, r.getStatus(), file == null ? null : file.getAbsolutePath(),
                        r.getStatus() == DownloadManager.STATUS_FAILED ? DownloadManager.ERROR_HTTP_DATA_ERROR : 0, null });
            }
        }
        return c;
    }
}
