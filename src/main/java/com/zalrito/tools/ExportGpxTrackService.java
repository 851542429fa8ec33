/*
 * Writes a GPX 1.1 file in the background from the extras of a work intent: a target path, a
 * flight name, an optional plan name, a list of FALocation track points and an optional list of
 * Leg route segments. onHandleIntent copies the extras into instance fields and calls
 * writeGpxFile, which writes the XML header, an rte element when legs exist, a trk element when
 * the track is not empty, and the closing tag. outputWaypoint formats every point. Exceptions from
 * writing are logged, not rethrown.
 */
package com.zalrito.tools;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.zalrito.navigation.FALocation;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Units;
import com.zalrito.navigation.Waypoint;
import com.ixvovo.commons.log.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Service for exporting data in the background to GPX format.
 *
 */
public class ExportGpxTrackService extends IntentService {

    /**
     * Intent extra keys. The file name, flight name and track are expected, and the plan name and
     * route are optional; only a missing file name ends handling before the file is written.
     */
    public static String EXTRA_FILE_NAME = "export_file_name";
    public static String EXTRA_FLIGHT_NAME = "flight_name";
    public static String EXTRA_FP_NAME = "flight_plan_name";
    public static String EXTRA_TRACK = "track";
    public static String EXTRA_ROUTE = "route";

    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";

    private static final String TAG_GPX = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" "
            + "version=\"1.1\" "
            + "creator=\"osmtracker-android\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
            + "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd \">";

    /**
     * The pattern ends in a literal Z, and the static block sets UTC so that suffix is correct; a
     * time of 0 ms formats as 1970-01-01T00:00:00Z.
     */
    private static SimpleDateFormat POINT_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static {
        POINT_DATE_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * onHandleIntent fills these fields and the write methods read them; an IntentService handles
     * its intents one at a time on a single worker thread.
     */
    private File file;
    private ArrayList<FALocation> track;
    private ArrayList<Leg> legs;
    private String flightName;
    private String fpName;

    public ExportGpxTrackService() {
        super("ExportGpxTrackService");
    }

    @Override
    public void onStart(Intent i, int startId) {
        super.onStart(i, startId);
        Log.v(this, "Service starting.");
    }

    @Override
    public void onHandleIntent(Intent i) {
        Log.v(this, "Service handling intent.");
        if (i != null && i.getExtras() != null) {
            // Lets the bundle unpack the application's own classes in the track and route lists,
            // using this application's class loader.
            i.getExtras().setClassLoader(getClassLoader());
            // Each export starts from its own extras, not from an earlier intent's track or route.
            track = null;
            legs = null;
            if (i.getExtras().containsKey(EXTRA_FILE_NAME))
                file = new File(i.getExtras().getString(EXTRA_FILE_NAME));
            else {
                Log.e(this, "Trying to save track file, but no filename provided.");
                stopSelf();
                return;
            }
            if (i.getExtras().containsKey(EXTRA_FLIGHT_NAME))
                fpName = flightName = i.getExtras().getString(EXTRA_FLIGHT_NAME);
            else {
                Log.e(this, "Trying to save track file, but no navigation flightName provided.");
                stopSelf();
            }
            if (i.getExtras().containsKey(EXTRA_FP_NAME))
                fpName = i.getExtras().getString(EXTRA_FP_NAME);
            if (i.getExtras().containsKey(EXTRA_TRACK))
                track = (ArrayList<FALocation>) i.getExtras().get(EXTRA_TRACK);
            else {
                Log.e(this, "Trying to save track file, but no track provided.");
                stopSelf();
            }
            if (i.getExtras().containsKey(EXTRA_ROUTE))
                legs = (ArrayList<Leg>) i.getExtras().get(EXTRA_ROUTE);
            try {
                writeGpxFile(track, legs, file);
            } catch (Exception ex) {
                Log.e(this, "Got %s during file save (%s).", ex.getClass().getSimpleName(), ex.getMessage());
                ex.printStackTrace();
            }
        } else
            Log.e(this, "onHandleIntent with no (null) intent... Aborting.");
    }

    @Override
    public void onDestroy() {
        Log.v(this, "Service is destroying.");
        super.onDestroy();
    }

    /**
     * Writes a GPX file.
     *
     * @param target Target GPX file.
     * @throws IOException If target file is wrong, or technical problem.
     */
    private void writeGpxFile(ArrayList<FALocation> track, ArrayList<Leg> route, File target) throws IOException {

        // Closed in finally so the file handle is released even when a write throws; the target,
        // truncated on open, may then hold only part of the document.
        Writer fw = null;
        try {
            fw = new BufferedWriter(new FileWriter(target));

            // Headers
            fw.write(XML_HEADER + "\n");
            fw.write(TAG_GPX + "\n");

            // Points
            if (legs != null && legs.size() > 0) {
                writeRoute(fpName, fw, legs);
            }
            if (track != null && !track.isEmpty()) {
                writeTrackPoints(flightName, fw, track);
            }
            // Footers
            fw.write("</gpx>");
        } finally {
            if (fw != null)
                fw.close();
        }
    }

    private void writeTrackPoints(String trackName, Writer fw, ArrayList<FALocation> track) throws IOException {
        fw.write ("\t<trk>\n");
        fw.write(String.format("\t\t<name><![CDATA[%s]]></name>\n", trackName));
        fw.write("\t\t<trkseg>\n");
        StringBuffer out;
        for (FALocation loc : track) {
            out = new StringBuffer();
            // Altitude is converted to metres; -1 marks a point without altitude, and
            // outputWaypoint then leaves out the ele element.
            outputWaypoint(out, loc, "\t\t\t", "trkpt", loc.hasAltitude()?loc.getAltitude(Units.AltitudeUnit.M):-1);
            fw.write(out.toString());
        }
        fw.write("\t\t</trkseg>\n");
        fw.write("\t</trk>\n");
    }

    private void writeRoute(String routeName, Writer fw, ArrayList<Leg> route) throws IOException {
        if (route == null || route.size() == 0)
            return;
        fw.write("\t<rte>\n");
        fw.write(String.format("\t\t<name><![CDATA[%s]]></name>\n", routeName));
        // The first leg's departure starts the route and each leg then adds its destination, so n
        // legs give n + 1 points; legs A to B and B to C produce A, B, C.
        Waypoint to=route.get(0).getFrom();
        StringBuffer out = new StringBuffer();
        // A cruise altitude of 0 maps to -1, so no elevation is written for that point.
        outputWaypoint(out, to, "\t\t", "rtept", route.get(0).getCruiseAltitude()!=0?route.get(0).getCruiseAltitude(Units.AltitudeUnit.M):-1);
        fw.write(out.toString());

        for (Leg l : route) {
            to = l.getTo();
            StringBuffer outSb = new StringBuffer();
            outputWaypoint(outSb, to, "\t\t", "rtept", l.getCruiseAltitude()!=0?l.getCruiseAltitude(Units.AltitudeUnit.M):-1);
            fw.write(outSb.toString());
        }
        fw.write("\t</rte>\n");
    }

    private void outputWaypoint(StringBuffer out, Location loc, String prefix, String tag, double ele) {
        // The decimal separator is forced to '.', so locales that use a comma still give valid
        // coordinates; up to 8 fraction digits are kept and trailing zeros are dropped, so
        // 48.123456789 becomes 48.12345679 and 2.50 becomes 2.5.
        DecimalFormatSymbols decSymbol = new DecimalFormatSymbols();
        decSymbol.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat("##0.########", decSymbol);
        out.append(String.format("%s<%s lat=\"%s\" lon=\"%s\">\n", prefix, tag, decimalFormat.format(loc.getLatitude()), decimalFormat.format(loc.getLongitude())));
        if (ele!=-1) out.append(String.format("%s\t<ele>%s</ele>\n", prefix, decimalFormat.format(ele)));
        // Every point gets a time element, built from getTime in milliseconds since the epoch.
        out.append(String.format("%s\t<time>%s</time>\n", prefix, POINT_DATE_FORMATTER.format(new Date(loc.getTime()))));
        if (loc.hasAccuracy())
            out.append(String.format("%s\t<hdop>%s</hdop>\n", prefix, decimalFormat.format(loc.getAccuracy())));
        // Waypoint objects, which route points are, also get name and description elements wrapped
        // in CDATA.
        if (loc instanceof Waypoint) {
            out.append(String.format("%s\t<name><![CDATA[%s]]></name>\n", prefix, ((Waypoint) loc).getName()));
            out.append(String.format("%s\t<desc><![CDATA[%s]]></desc>\n", prefix, ((Waypoint) loc).getDescription()));
        }
        out.append(String.format("%s</%s>\n", prefix, tag));
    }

}
