/*
 * Imports a flight plan from a tab-separated text file read as ISO-8859-1. It skips lines until
 * one starting with "Reports\t", which gives the point count, then reads the next line as a header
 * that maps column names to indexes, then reads that many point rows. Each row becomes a waypoint,
 * reused from the shared database when one matches its identifier and coordinates. From the second
 * row on, a Leg joins the previous waypoint to the current one, taking its ETE, cruise altitude
 * and comments from the previous row. The first error stops parsing, and setResult reports code 1
 * (cannot open), 2 (I/O) or 3 (format or number).
 */
package com.zalrito.navigation;

import android.content.Intent;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.ixvovo.commons.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Loader for Navigation flight plans
 */

public class NavigationFPLoader extends FlightPlanLoader
{
	/**
	 * The middle letter of a three-part "Lieu" value is matched case-sensitively against column 0,
	 * and the first match gives the waypoint type; a letter not listed leaves the type at "US".
	 */
	public static final String NAV_DB_TYPES[][] =
		{
			{ "A", 		"AF.AD" },
			{ "U",		"AF.UL" },
			{ "h",		"AF.H" },
			{ "V",		"RN.VOR" },
			{ "L",		"RN.NDB" },
			{ "D",		"RN.VOR-DME" },
			{ "T", 		"RN.TACAN" },
			{ "E",		"RP" },
			{ "I",		"IT" },
			{ "C",		"PL.CITY" },
			{ "o",		"PL.OBSTACLE" }
		};

	/**
	 * Loads the flight plan.
	 */
	@Override
	public void doImport()
	{
		File inputFile = getInputFile();

		try
		{
			int currLineNbr = 0;
			// In ISO-8859-1 every byte decodes to exactly one char, so reading never fails on
			// decoding.
			String encoding = "iso8859-1";
			String currLine = null;
			String currFields[] = null;
			String error = null;
			// Stays -1 when the Reports line is bad, but error is then set and the point loop
			// never runs.
			int nbPoints = -1;
			// The previous row's waypoint moves from to into from before each new row is parsed,
			// so rows chain into legs.
			Waypoint from = null;
			Waypoint to = null;

			// Fields indexes
			int fGPSWayPoint = -1;
			int fIdent = -1;
			int fName = -1;
			int fLatitude = -1;
			int fLongitude = -1;
			int fElevation = -1;
			int fTsv = -1;
			int fAltitude = -1;
			int fArrivee = -1;
			int fObservation = -1;
			// One past the largest header index, which is the minimum column count each data row
			// must have; for example, if "Observation" is the largest at index 9, rows need at
			// least 10 fields.
			int nbFields = 0;

			// Leg parameters
			int curAlt = 0;
			// These three values are read from row i and applied to the leg built at row i+1, so
			// they describe the leg leaving that point.
			int ete = 0;
			ArrayList<String> comments = null;
			
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile), encoding), 8192);

			// Find the "Reports" line
			currLine = r.readLine();
			// currLineNbr counts every line read, starting at 1, so error messages can cite the
			// offending line.
			currLineNbr++;
			while (currLine != null && !currLine.startsWith("Reports\t"))
			{
				currLine = r.readLine();
				currLineNbr++;
			}
			if (currLine != null)
			{
				currFields = currLine.split("\t");
				if (currFields.length == 2)
				{
					// "Reports\t12" gives 12; a count that is not a number throws
					// NumberFormatException, which the IllegalArgumentException handler reports as
					// code 3.
					nbPoints = Integer.parseInt(currFields[1]);
				}
				else
				{
					error = getString(R.string.msg_format_fp_bad_line, currLineNbr, "Reports\\t#NB_POINTS", currLine);
				}
			}
			else
			{
				error = getString(R.string.msg_format_fp_missing_token, "Reports\\t#NB_POINTS#");
			}

			// Find the fields header
			currLine = r.readLine();
			currLineNbr++;
			if (currLine == null)
			{
				error = getString(R.string.msg_format_fp_missing_header_line);
			}

			if (error == null)
			{
				// Names match exactly and case-sensitively; if a name appears twice, indexOf
				// returns the first position.
				List<String> header = Arrays.asList(currLine.split("\t"));
				fGPSWayPoint = header.indexOf("Lieu");
				fIdent = header.indexOf("Ident");
				fName = header.indexOf("Nom");
				fLatitude = header.indexOf("Latitude");
				fLongitude = header.indexOf("Longitude");
				fElevation = header.indexOf("Elevation");
				fTsv = header.indexOf("Tsv");
				fAltitude = header.indexOf("Altitude");
				fArrivee = header.indexOf("Arrivee");
				fObservation = header.indexOf("Observation");
				for (int f : new int[] { fGPSWayPoint, fIdent, fName, fLatitude, fLongitude, fElevation, fTsv, fAltitude, fArrivee, fObservation })
				{
					// A missing column gives f + 1 = 0, so it never raises nbFields; the check
					// below rejects it.
					nbFields = Math.max(nbFields, f + 1);
				}
			}
			
			if ( error == null
					&& (	fGPSWayPoint == -1
						|| 	fIdent == -1
						|| 	fName == -1
						||	fLatitude == -1
						||	fLongitude == -1
						||	fElevation == -1
						||	fTsv == -1
						||	fAltitude == -1
						||	fArrivee == -1
						||	fObservation == -1
					  )
				)
			{
				error = getString(R.string.msg_format_fp_malformed_header_line);
			}

			if (error == null)
			{
				// The loop stops as soon as error is set, and the continue below ends it for that
				// reason.
				for (int i = 0 ; i < nbPoints && error == null ; i++)
				{
					currLine = r.readLine();
					currLineNbr++;
					if (currLine != null)
					{
						// Read next leg (empty trailing fields kept, e.g. no observation)
						currFields = currLine.split("\t", -1);
						if (currFields.length < nbFields)
						{
							error = getString(R.string.msg_format_fp_bad_line, currLineNbr, "#" + nbFields + " FIELDS#", currLine);
							continue;
						}

						String identifier = null;
						String description = null;
						String type = "US";
						String country = null;
						from = to;

						// Get Title and coordinates from current waypoint
						double lat = FALocation.convert(currFields[fLatitude]);
						double lon = FALocation.convert(currFields[fLongitude]);
						String s = currFields[fGPSWayPoint];
						// One part uses the name as the identifier; three parts pick the naming
						// and type from the middle part and the country from the third; any other
						// count uses Ident and Nom. For example, "a-V-b" gives type "RN.VOR" and
						// country "b".
						String ig[] = s.split("-");
						if (ig.length == 1)
						{
							// Unknown
							identifier = currFields[fName];
						}
						else if (ig.length == 3)
						{
							if (!ig[1].equals("C") && !ig[1].equals("X"))
							{
								// Airport / Navaid / Intersection / Reporting Point / Obstacle
								identifier	= currFields[fIdent];
								description	= currFields[fName];
							}
							else if (ig[1].equals("C"))
							{
								// City
								identifier = currFields[fName];
								
								// Remove any text after the last space in the identifier
								if (identifier.lastIndexOf(" ") != -1)
								{
									// A city named "ABC DEF" becomes "ABC".
									identifier = identifier.substring(0, identifier.lastIndexOf(" "));
								}
							}
							else if (ig[1].equals("X"))
							{
								identifier = currFields[fName];
							}
							
							// Symbol
							for (String t[] : NAV_DB_TYPES)
							{
								if (t[0].equals(ig[1]))
								{
									type = t[1];
									break;
								}
							}
							
							// Country
							country = ig[2];
						}
						else
						{
							identifier = currFields[fIdent];
							description	= currFields[fName];
						}

						// When a database waypoint is found, the type, country and elevation in
						// the file are not applied to it.
						to = FAApplication.getSharedDatabase().getWaypoint(identifier, lat, lon);
						if (to == null)
						{
							to = new Waypoint(lat, lon, identifier, description);
							to.setCountry(country);
							to.setType(type);

							// Set waypoint elevation.
							// Only in imperial units.
							s = currFields[fElevation].trim();
							if (s.length() > 0)
							{
								// Elevation must be an integer in feet; "1200.5" throws and fails
								// the whole import.
								int elevation = Integer.parseInt(s);
								to.setElevation(elevation, Units.AltitudeUnit.FT);
							}
						}
						
						// Add the leg
						if (i != 0)
						{
							// The first row only sets the start point, so n rows yield n-1 legs.
							Leg newLeg = new Leg(from, to);
							newLeg.setEte(ete);
							newLeg.setCruiseAltitude(curAlt);
							s = currFields[fArrivee].trim();
							if (s.length() > 0)
							{
								// A non-empty Arrivee sets this leg's arrival altitude and is
								// carried forward as the cruise altitude, unless this row's
								// Altitude overrides it below.
								int newToAlt = Integer.parseInt(s);
								newLeg.setToAltitude(Integer.parseInt(s));
								curAlt = newToAlt;
							}
							
							// Add comments (if any)
							if (comments != null)
							{
								newLeg.setComments(comments);
							}
							
							if (legs == null)
							{
								// The inherited legs list is created on first use and then
								// appended to.
								legs = new ArrayList<Leg>(); 
							}
							legs.add(newLeg);
							Log.v(this,
									"Leg %d : %s (%s,%s) to %s (%s,%s), alt:%d arrival alt:%d",
									legs.size(),
									from.getName(),
									FALocation.convert(from.getLatitude(), 17, 0),
									FALocation.convert(from.getLongitude(), 16, 0),
									to.getName(),
									FALocation.convert(to.getLatitude(), 17, 0),
									FALocation.convert(to.getLongitude(), 16, 0),
									newLeg.getCruiseAltitude(FALocation.getAltitudeUnit()),
									newLeg.getToAltitude(FALocation.getAltitudeUnit()));
							if (comments != null)
							{
								for (int j=0;j<comments.size();j++)
								{
									Log.v(this, "    comment #%d: \"%s\"", j+1, comments.get(j));									
								}
							}							
						}
						
						// Current leg information for next one
						s = currFields[fAltitude].trim();
						if (s.length() > 0)
						{
							// An empty Altitude keeps the previous cruise altitude for the next
							// leg.
							curAlt = Integer.parseInt(s);
						}

						// Get the ETE and convert it to ms.
						s = currFields[fTsv].trim();
						if (s.indexOf(",") != -1)
						{
							// A decimal comma is accepted: "12,5" becomes 12.5 minutes, which
							// gives 750000 ms after the int cast truncates.
							s = s.replace(",", ".");
						}
						if (s.length() > 0)
						{
							ete = (int) (Double.parseDouble(s)*60*1000);
						}
						else
						{
							ete = 0;
						}

						// Extract the comments
						s = currFields[fObservation].trim();
						if (s.length() > 0)
						{
							// "a|b" gives two comment lines; an empty Observation resets comments
							// to null so they do not carry over to later legs.
							String lines[] = s.split("\\|");
							comments = new ArrayList<String>();
							for (String line : lines)
							{
								comments.add(line);							
							}
						}
						else
						{
							comments = null;
						}
					}
					else
					{
						error = getString(R.string.msg_format_fp_unexpected_eol, currLineNbr);
					}
				}
			}

			if (error == null)
			{
				importDone = true;
			}
			else
			{
				Intent resultData = new Intent();
				resultData.putExtra("status_message", error);
				// Code 3 is shared with number-parsing failures.
				setResult(3, resultData);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			Intent resultData = new Intent();
			resultData.putExtra("status_message", getString(R.string.msg_format_cannotopenfile, inputFile.getAbsolutePath()));
			setResult(1, resultData);
			Log.e(this, "Unable to open file \"%s\" for read, aborting import.", inputFile.getAbsolutePath());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Intent resultData = new Intent();
			resultData.putExtra("status_message", getString(R.string.msg_format_io_error, inputFile.getAbsolutePath()));
			setResult(2, resultData);
			Log.e(this, "I/O error when reading file \"%s\", aborting import.", inputFile.getAbsolutePath());
		}
		catch (IllegalArgumentException e)
		{
			// Catch a NumberFormatException when parsing integers or doubles.
			e.printStackTrace();
			// NumberFormatException is a subclass of IllegalArgumentException, so this handler
			// catches parse failures from parseInt and parseDouble.
			Intent resultData = new Intent();
			resultData.putExtra("status_message", getString(R.string.msg_import_fp_wrong_number_format));
			setResult(3, resultData);
			Log.e(this, "Parsing error in file \"%s\", aborting import.", inputFile.getAbsolutePath());
		}
	}
}
