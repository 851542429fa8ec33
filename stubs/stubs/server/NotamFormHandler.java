/*
 * Stand-in for the French NOTAM server's FIR bulletin form (notamweb.aviation-civile.gouv.fr,
 * Script/IHM/Bul_FIR.php), which can't be reached here. It does the form's work on data files:
 * the POST names a FIR (FIR_Tab_Fir[0]), a date (FIR_Date_DATE, yyyy/MM/dd), an hour
 * (FIR_Date_HEURE, HH:mm) and a duration in hours (FIR_Duree); the answer is the bulletin HTML of
 * the NOTAMs of that FIR in force at some time of that window, grouped by aerodrome: an
 * "AERODROMEBulletin" heading per aerodrome, then for each NOTAM its number and its A), B), C)
 * and E) items as "NOTAM-ENT" labels and "NOTAM-CORPS" values.
 *
 * Data: one file per FIR, <folder>/<FIR>.txt, one NOTAM a line, tab-separated:
 * aerodrome heading, NOTAM number, start and end (yyyy-MM-dd HH:mm, UTC), text.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class NotamFormHandler implements HttpHandler {

    private final File folder;

    public NotamFormHandler(File folder) {
        this.folder = folder;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String fir = form.get("FIR_Tab_Fir[0]");
        Date from;
        try {
            from = format("yyyy/MM/dd HH:mm").parse(form.get("FIR_Date_DATE") + " " + form.get("FIR_Date_HEURE"));
        } catch (ParseException | NullPointerException e) {
            LocalWebServer.send(exchange, 400, "Bad date".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Date to = new Date(from.getTime() + Long.parseLong(form.getOrDefault("FIR_Duree", "0")) * 3600000L);

        Map<String, StringBuilder> byAerodrome = new LinkedHashMap<>();
        File data = new File(folder, fir + ".txt");
        if (fir != null && data.isFile()) {
            SimpleDateFormat in = format("yyyy-MM-dd HH:mm");
            SimpleDateFormat out = format("yyyy MM dd HH:mm");
            for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (f.length < 5) continue;
                try {
                    Date start = in.parse(f[2]);
                    Date end = in.parse(f[3]);
                    if (end.before(from) || start.after(to)) continue;
                    String ad = f[0].split(" ")[0];
                    byAerodrome.computeIfAbsent(f[0], k -> new StringBuilder())
                            .append(corps(f[1]))
                            .append(ent("A)")).append(corps(ad))
                            .append(ent("B)")).append(corps(out.format(start)))
                            .append(ent("C)")).append(corps(out.format(end)))
                            .append(ent("E)")).append(corps(f[4]));
                } catch (ParseException e) {
                    // a line with bad dates is no NOTAM
                }
            }
        }
        StringBuilder html = new StringBuilder("<html><body>");
        for (Map.Entry<String, StringBuilder> e : byAerodrome.entrySet()) {
            html.append("<p class=\"AERODROMEBulletin\">").append(escape(e.getKey())).append("</p>")
                    .append(e.getValue());
        }
        html.append("</body></html>");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        LocalWebServer.send(exchange, 200, html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String ent(String label) {
        return "<span class=\"NOTAM-ENT\">" + label + "</span>";
    }

    private static String corps(String text) {
        return "<span class=\"NOTAM-CORPS\">" + escape(text) + "</span>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
