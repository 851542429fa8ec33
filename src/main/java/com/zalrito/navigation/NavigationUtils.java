package com.zalrito.navigation;

import android.location.Location;

import com.ixvovo.commons.log.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NavigationUtils
{
    /**
     * Returned by closestLeg when no leg matches; AFTER_ARRIVAL is set to the int maximum so it
     * can never be a real leg index.
     */
    public static final int BEFORE_DEPARTURE    = -1;
    public static final int AFTER_ARRIVAL       = Integer.MAX_VALUE;

	/**
	 * Find the closest leg the specified location belongs to.
	 * @param loc	The location to search for in the legs.
	 * @return	The index of the closest leg, AFTER_ARRIVAL if the location is past the
	 * last waypoint, or -1 otherwise (before departure, no legs, etc.).
	 */
	public static int closestLeg(FALocation loc, List<Leg> legs)
	{
	    int legId = -1;

	    float minDist = Float.MAX_VALUE;

	    if (legs != null && legs.size() > 0)
        {
	    	    // Iterate over the entire flight plan to find the leg the current
    	    	// location is closest to.
            Waypoint from, to;
            for (Leg leg : legs)
            {
                from = leg.getFrom();
                to = leg.getTo();
                float legBearing = from.bearingTo(to);
                // Location lies after the leg start and before the leg end
                if (from.getRegion(loc, legBearing) == 1 && to.getRegion(loc, legBearing) == -1)
                {
                	   float dist = Math.abs(loc.getCourseDeviation(from, to));
                    if (dist < minDist)
                    {
                        minDist = dist;
                        // indexOf returns the first equal leg, so if the same leg appears more
                        // than once, the index of its first copy is used.
                        legId = legs.indexOf(leg);

                        Log.v(null, "NavigationUtils: Best leg found : %s -> %s, %.1fnm", leg.getFrom().getName(), leg.getTo().getName(), minDist);
                    }                	                    	                   
                }
                // This runs inside the loop, so it is checked on each pass that still has no
                // match. An earlier after-arrival result is then kept, because legId is no longer
                // -1.
                if (legId == -1)
                {
                	    // Closest leg is after the last waypoint..
                    int end = (legs.size() - 1);
                    from = legs.get(end).getFrom();
                    to = legs.get(end).getTo();
                    float bearing = from.bearingTo(to);
                    if (to.getRegion(loc, bearing) == 1)
                    {
                        Log.v(null, "NavigationUtils: loc is after arrival..");
                        legId = AFTER_ARRIVAL;
                    }
                }	    	    
            }
            if (legId == -1)
            {
            	    // Closest is before departure...
                Log.v(null, "NavigationUtils: loc is before departure...");
            }
        }

	    return legId;
	}

	/**
	 * True if wp lies within accuracy nautical miles of any leg end or of the first leg's start.
	 * An empty list returns false.
	 */
	public static boolean flighPlanContainsWaypoint(ArrayList<Leg> fp, Location wp, float accuracy)
	{
		boolean ret = false;
		
		if (fp != null && wp != null)
		{
			ret = false;
		
			for (Leg leg : fp)
	    	    	{
	    	    		if (leg.getTo().distanceTo(wp, Units.DistanceUnit.NM) < accuracy)
	    	    		{
	    	    			ret = true;
	    	    			break;
	    	    		}
	    	    	}
	    	    	if (!ret && !fp.isEmpty())
	    	    	{
	    	    		ret = fp.get(0).getFrom().distanceTo(wp, Units.DistanceUnit.NM) < accuracy;
	    	    	}
		}
		
    	    	return ret;
	}
	
	public static void log(List<Leg> legs)
	{
		if (legs != null && legs.size() > 0)
		{
    			for (int i=0;i<legs.size();i++)
		    {
		       Leg leg = legs.get(i);
		       // The marker after the cruise altitude is shown for VNav alert 2 or 3, and the
		       // marker after the arrival altitude for alert 1.
		       Log.v(null, "\t\t#%2d: %-10s -> %-10s %6dft%s > %6dft%s%s",
		                       i,
		                       leg.getFrom().getName(),
		                       leg.getTo().getName(),
		                       leg.getCruiseAltitude(FALocation.getAltitudeUnit()),
		                       (leg.getVNavAlert() == 2 
		                       || leg.getVNavAlert() == 3)
		                       ? "/!\\" : "",
		                       leg.getToAltitude(FALocation.getAltitudeUnit()),
		                       (leg.getVNavAlert() == 1)
		                       ? "/!\\" : "",
		                       (leg.getConstrainedToAltitude() != 0)
		                       ? String.format(" >>%6dft", leg.getConstrainedToAltitude(FALocation.getAltitudeUnit()))
		                       : "");
		    }
		}
	}
}
