/*
 * Builds a default weight-and-balance setup for a Plane, stores a plane with its child records,
 * and fills a performance summary view. The defaults are kept as millimetre, kilogram and litre
 * constants and converted to inches, pounds or gallons according to the plane's moment and fuel
 * units. savePlane inserts or updates the plane first to get its row id, deletes the
 * weight_station and cg_limit rows keyed to that id, and then inserts the plane's current stations
 * and limits tagged with the id.
 */
package com.zalrito.navigation;

import android.content.ContentValues;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.zalrito.R;
import com.zalrito.db.DataHelper;
import com.zalrito.exceptions.InvalidRecordException;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;
import java.util.List;

public class PlaneUtils
{
	// In mm
	private static final float		DEFAULT_EMPTY_ARM		= 320;
	/**
	 * Arms are in millimetres and are converted to inches when the plane's moment unit is not
	 * KG_M.
	 */
	private static final float 		DEFAULT_PILOT_ARM		= 410;

	private static final float 		DEFAULT_PASSENGERS_ARM	= 1190;

	private static final float 		DEFAULT_TANK_1_ARM		= 1120;
	/**
	 * Tank volumes follow the fuel unit, separately from the arms and weights, and are converted
	 * to gallons only when the fuel unit is not L.
	 */
	private static final float 		DEFAULT_TANK_1_CAPACITY	= 110;		// In l
	private static final float 		DEFAULT_TANK_1_UNUSABLE	= 10;		// In l

	private static final float 		DEFAULT_TANK_2_ARM		= 1200;
	private static final float 		DEFAULT_TANK_2_CAPACITY	= 80;		// In l
	private static final float 		DEFAULT_TANK_2_UNUSABLE	= 8;		// In l

	private static final float 		DEFAULT_LUGAGE_ARM		= 1900;
	private static final float 		DEFAULT_MAX_LUGAGE		= 40;		// In kg

	private static final float 		DEFAULT_EMPTY_WEIGHT	= 633;		// In kg
	
	public static List<WeightStation> getDefaultWeightStations(Context context, Plane p)
	{
		List<WeightStation> stations = new ArrayList<WeightStation>();
		
		// The moment unit alone decides how arms, empty weight and luggage load are expressed. A
		// KG_M plane with gallon fuel therefore gets millimetre arms but gallon capacities.
		boolean si = p.getMomentUnit() == Units.MomentUnit.KG_M;
		boolean siFuel = p.getFuelUnit() == Units.FuelUnit.L;
		
		WeightStation ws;
		float arm;
		
		// Empty plane
		ws = new WeightStation();
		// The list holds eight stations in this order: empty plane, two pilots, two passengers,
		// two tanks, luggage.
		ws.setEmptyPlane(true);
		ws.setArm(si ? DEFAULT_EMPTY_ARM : Units.convert(DEFAULT_EMPTY_ARM, Units.LengthUnit.MM, Units.LengthUnit.INCH));
		ws.setEmptyWeight(si ? DEFAULT_EMPTY_WEIGHT : Units.convert(DEFAULT_EMPTY_WEIGHT, Units.WeightUnit.KG, Units.WeightUnit.LB));
		// The empty plane, first pilot and first tank cannot be deleted; every other station can.
		ws.setDeletable(false);
		ws.setName(context.getString(R.string.empty_weight));
		ws.setRank(0);
		stations.add(ws);
		
		// Pilots
		arm = si ? DEFAULT_PILOT_ARM : Units.convert(DEFAULT_PILOT_ARM, Units.LengthUnit.MM, Units.LengthUnit.INCH);

		ws = new WeightStation();
		ws.setType(WeightStation.WsType.PILOT);
		ws.setDeletable(false);
		ws.setArm(arm);
		ws.setRank(0);
		// The label number is rank + 1, so rank 0 is shown as "#1".
		ws.setName(String.format("%s #%d", context.getString(R.string.pilot), ws.getRank()+1));
		stations.add(ws);

		// Both pilot seats share the same arm and differ only by rank and deletability.
		ws = new WeightStation();
		ws.setType(WeightStation.WsType.PILOT);
		ws.setDeletable(true);
		ws.setArm(arm);
		ws.setRank(1);
		ws.setName(String.format("%s #%d", context.getString(R.string.pilot), ws.getRank()+1));
		stations.add(ws);

		// Passengers
		arm = si ? DEFAULT_PASSENGERS_ARM : Units.convert(DEFAULT_PASSENGERS_ARM, Units.LengthUnit.MM, Units.LengthUnit.INCH);

		ws = new WeightStation();
		ws.setType(WeightStation.WsType.PASSENGER);
		ws.setDeletable(true);
		ws.setArm(arm);
		ws.setRank(0);
		ws.setName(String.format("%s #%d", context.getString(R.string.passenger), ws.getRank()+1));
		stations.add(ws);

		ws = new WeightStation();
		ws.setType(WeightStation.WsType.PASSENGER);
		ws.setDeletable(true);
		ws.setArm(arm);
		ws.setRank(1);
		ws.setName(String.format("%s #%d", context.getString(R.string.passenger), ws.getRank()+1));
		stations.add(ws);

		// Fuel
		ws = new WeightStation();
		ws.setType(WeightStation.WsType.TANK);
		ws.setDeletable(false);
		ws.setArm(si ? DEFAULT_TANK_1_ARM : Units.convert(DEFAULT_TANK_1_ARM, Units.LengthUnit.MM, Units.LengthUnit.INCH));
		ws.setRank(0);
		ws.setName(String.format("%s #%d", context.getString(R.string.fuel_tank), ws.getRank()+1));
		ws.setFuelCapacity( siFuel ? DEFAULT_TANK_1_CAPACITY : Units.convert(DEFAULT_TANK_1_CAPACITY, Units.FuelUnit.L, Units.FuelUnit.GAL));
		ws.setUnusableFuel( siFuel ? DEFAULT_TANK_1_UNUSABLE : Units.convert(DEFAULT_TANK_1_UNUSABLE, Units.FuelUnit.L, Units.FuelUnit.GAL));
		stations.add(ws);

		ws = new WeightStation();
		ws.setType(WeightStation.WsType.TANK);
		ws.setDeletable(true);
		ws.setArm(si ? DEFAULT_TANK_2_ARM : Units.convert(DEFAULT_TANK_2_ARM, Units.LengthUnit.MM, Units.LengthUnit.INCH));
		ws.setRank(1);
		ws.setName(String.format("%s #%d", context.getString(R.string.fuel_tank), ws.getRank()+1));
		ws.setFuelCapacity( siFuel ? DEFAULT_TANK_2_CAPACITY : Units.convert(DEFAULT_TANK_2_CAPACITY, Units.FuelUnit.L, Units.FuelUnit.GAL));
		ws.setUnusableFuel( siFuel ? DEFAULT_TANK_2_UNUSABLE : Units.convert(DEFAULT_TANK_2_UNUSABLE, Units.FuelUnit.L, Units.FuelUnit.GAL));
		stations.add(ws);
		
		// Luggage
		ws = new WeightStation();
		ws.setType(WeightStation.WsType.LUGGAGE);
		ws.setDeletable(true);
		ws.setArm(si ? DEFAULT_LUGAGE_ARM : Units.convert(DEFAULT_LUGAGE_ARM, Units.LengthUnit.MM, Units.LengthUnit.INCH));
		ws.setMaxLoad(si ? DEFAULT_MAX_LUGAGE : Units.convert(DEFAULT_MAX_LUGAGE, Units.WeightUnit.KG, Units.WeightUnit.LB));
		ws.setRank(0);
		ws.setName(context.getString(R.string.luggage));
		stations.add(ws);

		return stations;
	}
	
	public static List<CgLimit> getDefaultCgLimits(Context context, Plane p)
	{
		// Five points, each pairing ar[i] with pd[i] and taking rank i.
		List<CgLimit> cgLimits = new ArrayList<CgLimit>();

		// Default CG envelope (arms in m, weights in kg)
		float ar[] = { 0.205f, 0.205f, 0.428f, 0.564f, 0.564f };
		float pd[] = { 600f, 750f, 1100f, 1100f, 600f };

		for (int i=0; i<ar.length; i++)
		{
			CgLimit cgl = new CgLimit();
			cgl.setPlane(p);
			cgl.setRank(i);

			// Converts metres to millimetres to match the station arms, so 0.428 becomes 428 mm;
			// for a plane whose moment unit is not KG_M, that value is then converted to inches
			// and the weight to pounds.
			float arm = 1000f * ar[i];
			float weight = pd[i];
			
			if (p.getMomentUnit() != Units.MomentUnit.KG_M)
			{
				arm = Units.convert(arm, Units.LengthUnit.MM, Units.LengthUnit.INCH);
				weight = Units.convert(weight, Units.WeightUnit.KG, Units.WeightUnit.LB);
			}
			cgl.setArm(arm);
			cgl.setWeight(weight);
			
			cgLimits.add(cgl);
		}
		return cgLimits;
	}
	
	public static long savePlane(Plane p, DataHelper dbHelper)
	{
		long idPlane;

		Log.v(null, "PlaneUtils: Saving plane %s...", p.getCallSign());

		ContentValues cv = p.getDbRecord();
		try
		{
			// The returned row id is used as the foreign key for the child tables below.
			idPlane = dbHelper.insertOrUpdate("plane", cv);

			// Deleting the existing child rows before reinserting keeps a re-save from duplicating
			// stations or limits.
			dbHelper.deleteRecordWithKey("weight_station", "id_plane", Long.toString(idPlane));
			dbHelper.deleteRecordWithKey("cg_limit", "id_plane", Long.toString(idPlane));

			List<ContentValues> wsr = p.getWeighStationsDbRecords();
			for (ContentValues cvws : wsr)
			{
				// Each record returned by the plane is tagged with the plane id before it is
				// inserted.
				cvws.put("id_plane", idPlane);
			}
			dbHelper.insertOrUpdate("weight_station", wsr);
			
			List<ContentValues> glr = p.getCgLimitsDbRecords();
			for (ContentValues cvgl : glr)
			{
					cvgl.put("id_plane", idPlane);
			}
			dbHelper.insertOrUpdate("cg_limit", glr);			
		}
		catch (InvalidRecordException e)
		{
			Log.e(null, e, "PlaneUtils: Got %s %s while saving plane...",
					e.getClass().getSimpleName(), e.getMessage());
			// -1 tells the caller that an InvalidRecordException interrupted the save.
			idPlane = -1;
		}
		
		return idPlane;
	}

	public static void populatePerfSummary(Context context, View v, Plane p)
	{
		// A view may lack any of these fields, so each one is null-checked before use.
		TextView planeIdFld = (TextView) v.findViewById(R.id.planeIdFld);
		TextView cruiseSpeedFld = (TextView) v.findViewById(R.id.cruiseSpeedFld);
		TextView climbSpeedFld = (TextView) v.findViewById(R.id.climbSpeedFld);
		TextView descentSpeedFld = (TextView) v.findViewById(R.id.descentSpeedFld);

		if (p != null)
		{				
			if (planeIdFld != null)
			{
				planeIdFld.setText(Html.fromHtml("<b>"+p.getCallSign()+"</b>"));
			}
			if (cruiseSpeedFld != null)
			{
				cruiseSpeedFld.setText(Html.fromHtml(p.getFormattedCruiseSpeed(context)));
			}
			if (climbSpeedFld != null)
			{					
				String climbSpeedAndRate = String.format("%s (%s)",
						p.getFormattedClimbSpeed(context),
						p.getFormattedClimbRate(context));
				climbSpeedFld.setText(Html.fromHtml(climbSpeedAndRate));
			}
			if (descentSpeedFld != null)
			{		
				// The descent rate is shown with a leading minus sign inside the parentheses.
				String descentSpeedAndRate = String.format("%s (-%s)",
						p.getFormattedDescentSpeed(context),
						p.getFormattedDescentRate(context));
				
				descentSpeedFld.setText(Html.fromHtml(descentSpeedAndRate));
			}
		}
		else
		{
			if (planeIdFld != null)
			{
				// With no plane, the fields show placeholder text.
				planeIdFld.setText("--");
			}
			if (cruiseSpeedFld != null)
			{
				cruiseSpeedFld.setText("...");
			}
			if (climbSpeedFld != null)
			{
				climbSpeedFld.setText("...");
			}
			if (descentSpeedFld != null)
			{
				descentSpeedFld.setText("...");
			}
		}
	}
	
}
