/*
 * Imports a flight plan from a GPX file by parsing it, taking one route and turning each pair of
 * consecutive route points into a Leg appended to the inherited legs list. Route points are
 * matched against the shared waypoint database by name and position, or else rebuilt from the GPX
 * data. Cruise altitude comes from point elevations and carries forward. The outcome always
 * reaches setResult, with an exit code and, on failure, an Intent holding a "status_message".
 */
package com.zalrito.navigation;

import android.content.Intent;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.ixvovo.commons.log.Log;
import com.urizev.gpx.GPXParser;
import com.urizev.gpx.beans.Route;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GpxFPLoader extends FlightPlanLoader {

	public GpxFPLoader() {
		super();
	}

	@Override
	public void doImport() {
		File file = getInputFile();
		// Stays -1 only when no error occurs; file and I/O failures set 1, while parse or content
		// problems set 3.
		int exitCode = -1;
		String exitMessage = null;
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			HashSet<Route> routes = new GPXParser().parseGPX(is).getRoutes();
			if(routes != null && routes.size() > 0) {
				// HashSet order is not defined, so with several routes in the file, which one is
				// imported is not fixed.
				Route gpxRoute = (Route)routes.toArray()[0];
				Iterator<com.urizev.gpx.beans.Waypoint> wptIterator = gpxRoute.getRoutePoints().iterator();

				Waypoint lastWpt = null;
				int defaultCruiseAlt = 0;
				while(wptIterator.hasNext()) {
					com.urizev.gpx.beans.Waypoint routeWpt = wptIterator.next();
					// The first point only seeds lastWpt, so N points yield N-1 legs; a route with
					// a single point gives no leg and ends with code 3.
					if(lastWpt == null)
						lastWpt = convertToWaypoint(routeWpt);
					else {
						Waypoint wpt = convertToWaypoint(routeWpt);
						Leg leg = new Leg(lastWpt, wpt);
						// A non-zero elevation on a route point (GPX gives metres) becomes the cruise altitude in feet for this and following legs
						if(routeWpt.getElevation() != null && routeWpt.getElevation().doubleValue() != 0) {
							// Example: an elevation of 1500 m gives 1500 / 0.3048 = 4921.26,
							// rounded to 4921 ft. A later point with no elevation or an elevation
							// of 0 keeps 4921 for its leg.
							defaultCruiseAlt = (int) Math.round(routeWpt.getElevation().doubleValue() / 0.3048);
						}
						leg.setCruiseAltitude(defaultCruiseAlt);
						// The list is created on first use; if it already holds legs, the new ones
						// are appended after them.
						if(legs == null)
							legs = new ArrayList<Leg>();
						legs.add(leg);
						lastWpt = wpt;
					}
				}

				// importDone is set only here, when at least one leg was built.
				if(legs == null || legs.size() == 0) {
					exitCode = 3;
					exitMessage = getString(R.string.msg_import_fp_no_valid_leg_in_gpx_file);
				}
				else
					importDone = true;
			}
			else {
				exitCode = 3;
				exitMessage = getString(R.string.msg_import_fp_no_route_in_gpx_file);
			}
			is.close();
		}
		catch(FileNotFoundException e) {
			Log.e(this, e, "Unable to open file \"%s\" for read, aborting import (%s).", file.getAbsolutePath(), e.getClass().getSimpleName());
			exitCode = 1;
			exitMessage = String.format(getString(R.string.msg_format_cannotopenfile), file.getAbsolutePath());
		}
		catch(IOException e) {
			Log.e(this, e, "Unable to open file \"%s\" for read, aborting import (%s).", file.getAbsolutePath(), e.getClass().getSimpleName());
			exitCode = 1;
			exitMessage = String.format(getString(R.string.msg_format_io_error), file.getAbsolutePath());
		}
		catch(ParserConfigurationException e) {
			Log.e(this, e, "Unable to parse file \"%s\", aborting import (%s).", file.getAbsolutePath(), e.getClass().getSimpleName());
			exitCode = 3;
			exitMessage = getString(R.string.msg_import_fp_gpx_parsing_error);
		}
		catch(SAXException e) {
			Log.e(this, e, "Unable to parse file \"%s\", aborting import (%s).", file.getAbsolutePath(), e.getClass().getSimpleName());
			exitCode = 3;
			exitMessage = getString(R.string.msg_import_fp_gpx_parsing_error);
		}
		catch(Exception e) {
			Log.e(this, e, "Unable to parse file \"%s\", aborting import (%s).", file.getAbsolutePath(), e.getClass().getSimpleName());
			exitCode = 3;
			exitMessage = getString(R.string.msg_import_fp_gpx_parsing_error);
		}
		finally {
			// Runs on every path, so the caller always gets a result.
			if(exitMessage != null) {
				Intent result = new Intent();
				result.putExtra("status_message", exitMessage);
				setResult(exitCode, result);
			}
			else {
				setResult(exitCode);
			}
		}
	}

	/**
	 * Reuses a database waypoint matching name, latitude and longitude; otherwise it builds a new
	 * one from the GPX name, description and coordinates with type "US".
	 */
	private Waypoint convertToWaypoint(com.urizev.gpx.beans.Waypoint routeWpt) {
		Waypoint wpt = FAApplication.getSharedDatabase().getWaypoint(routeWpt.getName(), routeWpt.getLatitude().doubleValue(), routeWpt.getLongitude().doubleValue());
		if(wpt == null) {
			wpt = new Waypoint();
			wpt.setName(routeWpt.getName());
			wpt.setDescription(routeWpt.getDescription());
			wpt.setType("US");
			wpt.setLatitude(routeWpt.getLatitude());
			wpt.setLongitude(routeWpt.getLongitude());
		}
		return wpt;
	}

}
