package com.zalrito.navigation;

import android.content.Context;
import android.graphics.Point;

import com.zalrito.R;
import com.zalrito.utils.UtilFormatter;
import com.ixvovo.commons.graphics.Polygon;
import com.ixvovo.commons.graphics.SPoint;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;
import java.util.List;

public class WbCalculator {
	
	private final static float WEIGHT_ALERT_PCT_THRESHOLD = 1.03f;
	
    /**
     * A tank lasting this long or less produces no graph point.
     */
    private final static long MIN_TANK_FLY_TIME = 5 * 60000;
    
    private final static long VFR_RESERVE_TIME = 20 * 60000;
    private final static float VFR_RESERVE_THRESHOLD = 0.95f;
	
    /**
     * Fake parameter indicating wb calculator that no flytime was given
     */
    public static long TIME_UNSET = -1;
    
	/** Flying plane */
	private Plane plane;
	private Context context;
	
	/** Fly time, or reference to a navigation */
	private long flyTime = TIME_UNSET;
	private Navigation navigation;
	
	/** List of all loads attached to the plane. */
	private List<WeightStation> loads;
	
	// Calculation state
	private float totalFuel;
	private int nbTanks;
	private Polygon catNLimits;
	private float emptyMoment;
	private float emptyWeight;

	private String weightUnit;
	private String lengthUnit;
	private String momentUnit;
	private String fuelUnit;
	
	public static class WbAlert {
		public String message;
		public WbAlertType type;
	}
	
	/**
	 * Types (severity) of alerts.
	 */
	public enum WbAlertType {
		OK,
		INFO,
		WARNING,
		ERROR
	};
	
	public static class WbCalcResult {
		public List<WbAlert> alerts;
		public List<WbGraphPoint> graphPoints;
	}
	
	public WbCalculator(Context context) {
		this.context = context;
	}
	
	public void setPlane(Plane plane) {
		this.plane = plane;
		
		// Save the flight envelope as a polygon for contains tests
		catNLimits = new Polygon();
		// Envelope points in arm and weight, each times 10 and truncated to int. Example: arm
		// 2.35, weight 980.5 gives (23, 9805).
		for (CgLimit l : plane.getCgLimitsCatN()) {
			SPoint pl = new SPoint();
			// Scaled by 10 to keep one decimal in integer coordinates
			pl.setX((int) (l.getArm() * 10));
			pl.setY((int) (l.getWeight() * 10));
			catNLimits.add(pl);
		}
		
		if (navigation != null && this.plane != null)
			navigation.setPlane(this.plane);
	}
	
	public Plane getPlane() {
		return plane;
	}
	
	/**
	 * Fly time and navigation exclude each other; set one of them back to TIME_UNSET or null
	 * first.
	 */
	public void setNavigation(Navigation navigation) {
		if (flyTime != TIME_UNSET && navigation != null)
			throw new IllegalArgumentException("Fly time already set. Cannot have both \"fly time\" and navigation.");
		
		this.navigation = navigation;
		if (plane != null && this.navigation != null)
			this.navigation.setPlane(plane);
	}
	
	public Navigation getNavigation() {
		return navigation;
	}
	
	public void setFlyTime(long flyTime) {
		// Only TIME_UNSET is accepted while a navigation is set.
		if (navigation != null && flyTime != TIME_UNSET)
			throw new IllegalArgumentException("Navigation already set. Cannot have both \"fly time\" and navigation.");
		
		this.flyTime = flyTime;
	}
	
	public long getFlyTime() {
		return flyTime;
	}
	
	public void setLoads(List<WeightStation> loads) {
		this.loads = loads;
	}
	
	public List<WeightStation> getLoads() {
		return loads;
	}

	/**
	 * Returns null until a plane, loads and either a fly time or a navigation are set; each call
	 * recalculates.
	 */
	public WbCalcResult getResult() {
		// Can't calculate without a complete plane statement with at least, an empty plane
		// and a non-null list of loads
		if(!checkConsistency())
			return null;
		else
			calculate();
		
		return result;
	}

	private WbCalcResult result;
	
	private void calculate() {
		// List of alerts
		ArrayList<WbAlert> alerts = new ArrayList<>();
		ArrayList<WbGraphPoint> graphPoints = new ArrayList<>();
		
		prepCalc();
		boolean landed = false;
		float burnedFuel = 0.f;
		
		String when = "";
		
		// Fly time is either one defined by fly time or the result of the navigation
		long plannedFt = flyTime;
		if (navigation != null) {
			// Set again before each use so the block time is computed for the current plane.
			navigation.setPlane(plane);
			plannedFt = navigation.getTotalBlockTime();
		}
		
		long ft = plannedFt;					// Remaining fly time (ft) is initialised to ETE
		Log.v(this, "Calculating W&B for %s, fly time %s", plane.getCallSign(), UtilFormatter.formatEte(ft));
		// One graph point per tank, from take-off (i == nbTanks) down to rank 0; stops early once
		// the remaining fly time fits in the current tank. Tanks of rank above i count full, below
		// i count only unusable fuel.
		for (int i=nbTanks; i>=0 && !landed; i--) {
			WbGraphPoint gp = new WbGraphPoint();
			
			// Init calculation of moment and weight with empty plane values
			float totalMoment = emptyMoment;
			float totalWeight = emptyWeight;

			boolean skipGp = false;
			
			Log.v(this, " -> Iteration  %d, remaining fly time %s", i, UtilFormatter.formatEte(ft));
			for (int j=0; j<loads.size(); j++) {
				WeightStation load = loads.get(j);
				float weight, moment;
				
				// Case actual weight
				if (load.getType() != WeightStation.WsType.TANK) {
					weight = load.getActualWeight();
					moment = load.getActualWeight() * load.getArm();
					Log.v(this,
							"    -> %-20s %8.1f%s x %8.1f%s = %8.1f%s",
							load.getName(),
							weight, weightUnit,
							load.getArm(), lengthUnit,
							moment, momentUnit);
				}
				// Case tank
				else {
					// The remaining fuel and the fuel going out of the tank (in fuel unit)
					float fuel=0.f, used = 0.f;
					long flown = 0l;

					// If rank of tank is higher than current iteration, then we count its maximum fuel
					if (i > load.getRank())
						fuel = load.getActualFuel();
					else if (i < load.getRank())
						fuel = load.getUnusableFuel();
					else{
						// Rank of tank is = to current iteration => we must calculate fuel burn, possibly do we need to switch tank.
						float usableCapacity = load.getActualFuel() - load.getUnusableFuel();
						// Usable fuel over hourly flow, in milliseconds. Example: 30 l at 25 l/h
						// gives 1.2 h = 4320000 ms.
						long usableCapacityTime = (long) (usableCapacity / plane.getAvgFuelFlow() * 3600000f);
						
						// The tank is still burned and counted below; only its graph point is
						// dropped.
						if (usableCapacityTime <= MIN_TANK_FLY_TIME) {
							// If the tank couldn't fly more than 5 minutes, we won't display a
							// graph point and this is counted like this.
							Log.v(this, "Tank \"%s\" would only last %s ( < %s)... Ignoring.", load.getName(),
									UtilFormatter.formatHhMm(usableCapacityTime), UtilFormatter.formatHhMm(MIN_TANK_FLY_TIME));
							skipGp = true;
						}
						
						// Now we know if we can make it with this tank
						if (usableCapacityTime >= ft) {
							// We can fly the rest of the planned time with that tank.
							// We'll consider this was the last tank used before landing.
							landed = true;
							used = ft / 3600000f * plane.getAvgFuelFlow();	// Fuel burned
							flown = ft;										// Time flown in this iteration
							ft = 0;
						}
						else {
							// We'll have to switch to another tank. Empty this tank.
							used = usableCapacity;				// Fuel burned
							ft -= usableCapacityTime;			// Remaining time in one-tank-to-go mode
							flown = usableCapacityTime;			// Time flown before being forced to switch to another tank
							
							// If this is not the last tank, we'll produce a message "Switch to next tank"
							if (load.getRank() > 0) {
								// Relies on the tank of the next lower rank sitting just before
								// this one in loads; j-1 is out of range if this tank is first in
								// the list.
								String nextTank = loads.get(j-1).getName();
								if(nextTank == null || nextTank.isEmpty()) nextTank = context.getString(R.string.next_tank);
								gp.message = String.format(context.getString(R.string.switching_to_pcs), nextTank);
								when = String.format(context.getString(R.string.when_switching_to_pcs), nextTank);
							}
						}
						
						// Summed over all iterations; when the loop ends without landing this
						// equals all usable fuel burned, used later as the available fuel.
						burnedFuel += used;
						
						// Load is now the fuel remaining in the tank (rather than the fuel capacity)
						fuel = load.getActualFuel() - used;
					}

					Units.FuelUnit fUnit = plane.getFuelUnit();
					Units.MomentUnit mUnit = plane.getMomentUnit();
					// Density in kg per litre, chosen by fuel type; every branch below starts from
					// kilograms per litre.
					float density = (plane.getFuelType() == Units.FuelType.AVGAS) ? 0.7278f : 0.804f;
					
					// Actual weight is the fuel multiplied by the density
					if(fUnit == Units.FuelUnit.L && mUnit == Units.MomentUnit.KG_M)
						weight = fuel * density;								// kg / l * l
					else if(fUnit == Units.FuelUnit.L && mUnit == Units.MomentUnit.LB_IN)
						weight = (fuel * density) / 0.45359236f;				// kg / l * l
					else if(fUnit == Units.FuelUnit.GAL && mUnit == Units.MomentUnit.KG_M)
						weight = 3.7854118f * fuel * density;				// kg / gal * l / gal
					else // gal to lb
						weight = 3.7854118f * fuel * density / 0.45359236f;

					moment = weight * load.getArm();		// Moment is previous calculated mass multiplied by the arm
					Log.v(this,
							"    -> %-20s %8.1f%s x %8.1f%s = %8.1f%s (%.1f%s / %.1f%s%s)",
							load.getName(),
							weight, weightUnit,
							load.getArm(), lengthUnit,
							moment, momentUnit,
							fuel, fuelUnit,
							load.getFuelCapacity(), fuelUnit,
							(flown > 0) ? String.format(", used %.1f%s, flown %s, landed = %b", used, fuelUnit, UtilFormatter.formatEte(flown), landed) : ""
					);
				}
				
				totalWeight += weight;
				totalMoment += moment;
			}

			// Skipped tanks still advance fly time and burned fuel; they only add no point and no
			// alert.
			if (skipGp)
				continue;
			
			gp.weight = totalWeight;								// Weight of this point
			// Divides by the total weight; an empty weight of zero with no loads yields NaN.
			gp.arm = totalMoment / totalWeight;						// Arm is calculated
			String weightStr = String.format("%.0f%s", totalWeight, weightUnit);
			String armStr;
			if (plane.getMomentUnit() == Units.MomentUnit.LB_IN)
				armStr = String.format("%.1f%s", gp.arm, lengthUnit);
			else
				armStr = String.format("%.0f%s", gp.arm, lengthUnit);
			
			// The take-off message comes first, so a switch message set earlier for the same point
			// is replaced; a landing message below replaces both.
			if (i == nbTanks) {
				gp.message = context.getString(R.string.take_off);
				when = context.getString(R.string.when_taking_off);
			}
			if (landed) {
				gp.message = context.getString(R.string.landing);
			}
			// Reaching tank 0 also labels the point as landing, even when landed is still false.
			if (landed || i==0) {
				when = context.getString(R.string.when_landing);
			}

			Log.v(this, "   -> adding (%.1f%s, %.1f%s)", gp.arm, lengthUnit, gp.weight, weightUnit);
			
			WbAlert alert;
			
			// Add an alert only on those specific occasions
			// 1. Take off (highest weight)
			// 2. Landing
			// so we have precise information about what needs to be displayed to the user.
			if (i == nbTanks) {
				alert = new WbAlert();
				// Above MTOW by more than 3% (threshold 1.03) is an error, otherwise a warning.
				if (totalWeight > plane.getMtow()) {
					gp.hasError = true;
					alert.message = String.format(context.getString(R.string.mtow_exceeded_by_pcf_pcs_weight_pcs_arm_pcs),
							totalWeight - plane.getMtow(), weightUnit, weightStr, armStr);
					
					if (totalWeight > plane.getMtow() * WEIGHT_ALERT_PCT_THRESHOLD)
						alert.type = WbAlertType.ERROR;
					else
						alert.type = WbAlertType.WARNING;
				}
				else {
					alert.type = WbAlertType.INFO;
					alert.message = String.format(context.getString(R.string.weight_pcs_arm_pcs_when_pcs),
							weightStr, armStr, when);
				}
				alerts.add(alert);
			}
			
			// On a single-iteration flight this adds a second alert for the same point, after the
			// take-off one.
			if (landed) {
				alert = new WbAlert();
				if (totalWeight > plane.getMlw()) {
					gp.hasError = true;
					if (totalWeight > plane.getMlw() * WEIGHT_ALERT_PCT_THRESHOLD)
						alert.type = WbAlertType.ERROR;
					else
						alert.type = WbAlertType.WARNING;
					alert.message = String.format(context.getString(R.string.mlw_exceeded_by_pcf_pcs_weight_pcs_arm_pcs),
							totalWeight - plane.getMlw(), weightUnit, weightStr, armStr);
				}
				else {
					alert.type = WbAlertType.INFO;
					alert.message = String.format(context.getString(R.string.weight_pcs_arm_pcs_when_pcs),
							weightStr, armStr, when);
				}
				alerts.add(alert);
			}
			
			gp.weight = totalWeight;								// Weight of this point
			gp.arm = totalMoment / totalWeight;						// Arm is calculated
			
			// Test with the flying envelope for the given category
			Point catNPt = new Point((int) (gp.arm * 10), (int) (gp.weight * 10));
			Log.v(this, "Testing limit (%d, %d) for (%.2f, %.2f)", catNPt.x, catNPt.y, gp.arm, gp.weight);
			if (!catNLimits.contains(catNPt)) {

				Log.v(this, "  -> Out of CG envelope...");
				gp.hasError = true;
				
				// Only one consolidated alert for out of cg envelope
				alert = new WbAlert();
				alert.type = WbAlertType.ERROR;
				alert.message = String.format(context.getString(R.string.out_of_cg_envelope_pcs_weight_pcs_arm_pcs),
						when, weightStr, armStr);
				alerts.add(alert);
			}
			else if (i != 0 && i != nbTanks) {
				alert = new WbAlert();
				alert.type = WbAlertType.INFO;
				alert.message = String.format(context.getString(R.string.weight_pcs_arm_pcs_when_pcs),
						weightStr, armStr, when);
				alerts.add(alert);
			}
			graphPoints.add(gp);
		}

		// Reached only after tank 0 ran dry before the planned time ran out.
		if (!landed) {
			// There was a problem flying for this long, or making this many navigation legs... Adding error message here
			WbGraphPoint gp = graphPoints.get(graphPoints.size()-1);
			gp.hasError = true;
			gp.message = context.getString(R.string.out_of_fuel);
			
			WbAlert alert = new WbAlert();
			alert.type = WbAlertType.ERROR;

			String flyTimeStr = UtilFormatter.formatHhMm(plannedFt);
			String fuelFormat;
			if (plane.getFuelUnit() == Units.FuelUnit.L)
				fuelFormat = "%.0f" + fuelUnit;
			else
				fuelFormat = "%.1f" + fuelUnit;

			String avgFuelFlowStr = String.format(fuelFormat, plane.getAvgFuelFlow());
			avgFuelFlowStr += "/h.";
			
			//   -> full details
			float requiredFuel = plannedFt / 3600000.f * plane.getAvgFuelFlow();
			// After the loop without landing, this is all usable fuel, so it is compared with the
			// required fuel.
			String availableFuelStr = String.format(fuelFormat, burnedFuel);	// After all loops, this is the exact fuel available to cover the fly time
			String requiredFuelStr = String.format(fuelFormat, requiredFuel);
			
			// 1. Total fly time is n.
			// 2. Average fuel flow is XXXl/h.
			// 3. Available fuel is (full tanks) is XX.X l
			alert.message = String.format(context.getString(R.string.not_enough_fuel_to_fly_pcs), flyTimeStr) + " ";
			alert.message += String.format(context.getString(R.string.not_enough_fuel_details), avgFuelFlowStr, availableFuelStr, requiredFuelStr);
			
			alerts.add(alert);
		}
		else {
			// Warn when landing with less than the VFR reserve, minus a small tolerance
			float remainingFuel = totalFuel - burnedFuel;
			// Reserve is flow times 20 minutes, minus 5%. Example: at 30 l/h, 30 * (1/3) * 0.95 =
			// 9.5 l.
			float minVfrReserveFuel = plane.getAvgFuelFlow() * (VFR_RESERVE_TIME / 3600000f) * VFR_RESERVE_THRESHOLD;
			// totalFuel counts only usable fuel, so unusable fuel is not part of the remaining
			// reserve.
			if (remainingFuel < minVfrReserveFuel) {
				WbAlert alert = new WbAlert();
				alert.type = WbAlertType.WARNING;

				String vfrReserveTimeStr = UtilFormatter.formatHhMm(VFR_RESERVE_TIME);
				String fuelFormat;
				if (plane.getFuelUnit() == Units.FuelUnit.L)
					fuelFormat = "%.0f" + fuelUnit;
				else
					fuelFormat = "%.1f" + fuelUnit;

				String remainingFuelStr = String.format(fuelFormat, remainingFuel);
				// Shows the full reserve, without the 5% tolerance used for the test.
				String vfrReserveFuelStr = String.format(fuelFormat, plane.getAvgFuelFlow() * (VFR_RESERVE_TIME / 3600000f));
				
				alert.message = String.format(context.getString(R.string.no_vfr_reserves)) + " ";
				alert.message += String.format(context.getString(R.string.no_vfr_reserves_details),
						remainingFuelStr, vfrReserveFuelStr, vfrReserveTimeStr);

				alerts.add(alert);
			}
		}
		
		result = new WbCalcResult();
		result.alerts = alerts;
		result.graphPoints = graphPoints;
	}
	
	/**
	 * Overwrites the counters on each calculation; empty weight and moment keep the previous
	 * values if the plane has no empty-plane station.
	 */
	private void prepCalc() {
		nbTanks = 0;
		totalFuel = 0;
		
		// Get empty plane weight and number of tanks
		for (WeightStation load : plane.getWeightStations()) {
			
			if (load.isEmptyPlane()) {
				emptyMoment = load.getArm() * load.getEmptyWeight();
				emptyWeight = load.getEmptyWeight();
			}
			else if (load.getType() == WeightStation.WsType.TANK) {
				nbTanks++;
			}
		}
		
		for (WeightStation load : loads) {
			if (load.getType() == WeightStation.WsType.TANK)
				totalFuel += load.getActualFuel() - load.getUnusableFuel();
		}
		
		lengthUnit = context.getString((plane.getMomentUnit() == Units.MomentUnit.KG_M) ? R.string.mm : R.string.in);
		weightUnit = context.getString((plane.getMomentUnit() == Units.MomentUnit.KG_M) ? R.string.kg : R.string.lb);
		momentUnit = context.getString((plane.getMomentUnit() == Units.MomentUnit.KG_M) ? R.string.kg_m : R.string.lb_in);
		fuelUnit = context.getString((plane.getFuelUnit() == Units.FuelUnit.L) ? R.string.l : R.string.gal);
	}

	private boolean checkConsistency() {
		return
				(flyTime != TIME_UNSET || navigation != null) &&
				plane != null &&
				loads != null;
	}
	
	
	public static class WbGraphPoint {
		public float weight;
		public float arm;
		public String message;
		public boolean hasError;
	}
}
