/*
 * Runs ChartsLoaderService against a local web server with three airfields, each with a VAC chart
 * marked for download. One chart is served, one request returns HTTP 500 and one file is missing.
 * A client Messenger registers through the bound interface before the start command and collects
 * every message until MSG_FINISHED. The test then checks the failure texts, the per-document
 * result and error counts, and the bytes of the saved PDF.
 */
package com.zalrito.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.zalrito.DataTestSupport;
import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.db.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.LocalWebServer;

@RunWith(RobolectricTestRunner.class)
public class ChartsLoaderServiceTest {

    /**
     * Inserts a COMMAIP airfield point and a CHART_VAC doc row for it. The non-zero
     * download_request_date marks the chart as requested, and the file name is built from the
     * airfield name.
     */
    private static void airfieldWithChart(DataHelper db, String name, String url) throws Exception {
        ContentValues pt = new ContentValues();
        pt.put("country_code", "FR"); pt.put("type", "AF.AD"); pt.put("name", name); pt.put("lat", 48.0); pt.put("lon", 2.0);
        pt.put("icao_aiport", 1); pt.put("source", "COMMAIP");
        db.insertOrUpdate("point", pt);
        ContentValues doc = new ContentValues();
        doc.put("country_code", "FR"); doc.put("name", name); doc.put("doc_type", "CHART_VAC"); doc.put("doc_name", "VAC");
        doc.put("doc_url", url); doc.put("doc_filename", "CHART_VAC_" + name + ".pdf"); doc.put("download_request_date", 1);
        db.insertOrUpdate("doc", doc);
    }

    /**
     * Reads one integer column from the first document row for the airfield; each airfield here
     * has exactly one document.
     */
    private static int intOf(DataHelper db, String name, String column) {
        Cursor c = db.getDocumentsForAirport(name, false);
        c.moveToFirst();
        int v = c.getInt(c.getColumnIndexOrThrow(column));
        c.close();
        return v;
    }

    @Test
    public void boundLoaderDownloadsChartsAndReportsEachFailureWithTheServersAnswer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DataTestSupport.mountStorage();
        File root = Files.createTempDirectory("charts").toFile();
        new File(root, "vac").mkdirs();
        Files.write(new File(root, "vac/LFPG.pdf").toPath(), "%PDF-1.4 chart".getBytes(StandardCharsets.UTF_8));
        LocalWebServer server = LocalWebServer.start();
        server.serveFiles("files.example", root);
        // Any path under /broken/ answers 500 with the body "down", so LFOB fails with a server
        // error, while LFPN fails because there is no vac/LFPN.pdf.
        server.handle("files.example", "/broken/", ex -> LocalWebServer.send(ex, 500, "down".getBytes(StandardCharsets.UTF_8)));
        DataHelper db = FAApplication.getSharedDatabase();
        airfieldWithChart(db, "LFPG", "http://files.example/vac/LFPG.pdf");
        airfieldWithChart(db, "LFOB", "http://files.example/broken/LFOB.pdf");
        airfieldWithChart(db, "LFPN", "http://files.example/vac/LFPN.pdf");

        final List<Message> received = new ArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copies each message because the original is recycled once handleMessage returns.
                received.add(Message.obtain(msg));
            }
        });
        Intent intent = new Intent(app, ChartsLoaderService.class);
        ServiceController<ChartsLoaderService> controller = Robolectric.buildService(ChartsLoaderService.class, intent).create();
        // what carries the system message type and arg1 the register command; replyTo is the
        // client that receives the progress messages.
        Message register = Message.obtain(null, ChartsLoaderService.MSG_TYPE_SYSTEM, ChartsLoaderService.MSG_REGISTER_CLIENT, 0);
        register.replyTo = client;
        new Messenger(controller.get().onBind(intent)).send(register);
        // Registration is handled before the downloads start, so the client receives every message
        // of the run.
        DataTestSupport.waitFor(() -> true);
        controller.startCommand(0, 1);
        // Waits until the last message received is MSG_FINISHED.
        DataTestSupport.waitFor(() -> !received.isEmpty() && received.get(received.size() - 1).arg1 == ChartsLoaderService.MSG_FINISHED);

        List<String> failures = new ArrayList<>();
        for (Message m : received) {
            if (m.arg1 == ChartsLoaderService.MSG_FAILED_DOWNLOAD) failures.add((String) m.obj);
        }
        assertEquals(ChartsLoaderService.MSG_FINISHED, received.get(received.size() - 1).arg1);
        // The server error keeps its HTTP reason phrase in parentheses, while a missing file is
        // reported with the app's own not-found text.
        assertTrue(failures.toString(), failures.contains(app.getString(R.string.failed_downloading_chart_for_pcs, "LFOB") + " (Internal Server Error)"));
        assertTrue(failures.toString(), failures.contains(app.getString(R.string.failed_downloading_chart_for_pcs, "LFPN") + " (" + app.getString(R.string.not_found) + ")"));
        assertEquals(2, failures.size());
        // The chart that was saved has download_result 1, and each failed chart has its
        // error_count raised to 1.
        assertEquals(1, intOf(db, "LFPG", "download_result"));
        assertEquals(1, intOf(db, "LFOB", "error_count"));
        assertEquals(1, intOf(db, "LFPN", "error_count"));
        // The chart lands under flightassistant/documents on external storage, holding the bytes
        // the server sent.
        File chart = new File(Environment.getExternalStorageDirectory(), "flightassistant/documents/CHART_VAC_LFPG.pdf");
        assertEquals("%PDF-1.4 chart", new String(Files.readAllBytes(chart.toPath()), StandardCharsets.UTF_8));
    }
}
