/*
 * Models one flight-plan leg between two Waypoints, with cruise and target altitudes stored in
 * feet and converted on read to the unit requested or the one set globally. Planned data travels
 * through Android Parcels and through custom Java serialization, and the two formats carry the
 * same fields in different orders. In-flight state such as timestamps, the current flag and
 * vertical-navigation values is transient and not carried by either format. Takeoff and landing
 * flags are kept mutually exclusive by their setters.
 */
package com.zalrito.navigation;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.ixvovo.commons.log.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Leg implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Written first by writeObject. readObject reads comments and the two landing flags only when
	 * the stream's version is 2 or more.
	 */
	private static int CLASS_VERSION = 2;

    public static final Parcelable.Creator<Leg> CREATOR = new Parcelable.Creator<Leg>() {

        public Leg createFromParcel(Parcel in) {
            return new Leg(in);
        }

        public Leg[] newArray(int size) {
            return new Leg[size];
        }
    };
    
    private Waypoint from = null;
    
    private Waypoint to = null;

    /**
     * Although transient, ete is written explicitly by both writeToParcel and writeObject.
     */
    private transient long ete = 0;

    private int cruiseAltitude = 0;

    private int toAltitude = 0;
    
    private transient int actualToAltitude = 0;
    
    private transient int constrainedToAltitude = 0;
    
    private transient int vNavAlert;

    private transient boolean isCurrent = false;
    
    private transient long eta = 0;
    
    private transient long timeOverFrom = 0;
    
    private transient long timeOverTo = 0;
    
    /**
     * Stays null until setComments or unmarshalling assigns it, since the constructor does not set
     * it.
     */
    private transient ArrayList<String> comments;
    
    private transient Waypoint cruiseAltAcquired;
    
    private transient Waypoint leaveCruiseAlt;
    
    private transient boolean doTouchAndGo = false;
    
    private transient boolean doFullLanding = false;

    /**
     * Reads fields in exactly the order writeToParcel writes them; the transient in-flight fields
     * start at their defaults.
     */
    private Leg(Parcel in) {
        from = in.readParcelable(Waypoint.class.getClassLoader());
        to = in.readParcelable(Waypoint.class.getClassLoader());
        ete = in.readLong();
        cruiseAltitude = in.readInt();
        toAltitude = in.readInt();
        comments = in.createStringArrayList();
        // Booleans travel as int 1 or 0.
        doTouchAndGo = in.readInt() == 1? true: false;
        doFullLanding = in.readInt() == 1? true: false;
    }

    public Leg(Waypoint from, Waypoint to) {
        super();
        this.from = from;
        this.to = to;
    }

    public Waypoint getFrom() {
		return from;
	}

	public void setFrom(Waypoint from) {
		this.from = from;
	}

	public Waypoint getTo() {
		return to;
	}

	public void setTo(Waypoint to) {
		this.to = to;
	}

	public long getEte() {
		return ete;
	}

	public void setEte(long ete) {
		this.ete = ete;
	}

	/**
	 * Depends on the global unit from FALocation, so the same leg can report different numbers
	 * after that setting changes.
	 */
	public int getCruiseAltitude() {
        return getCruiseAltitude(FALocation.getAltitudeUnit());
    }

    public int getCruiseAltitude(Units.AltitudeUnit altUnit) {
        // The float product is truncated by the cast. For example, 1000 ft gives 304.8, which
        // returns 304 m.
        return altUnit == Units.AltitudeUnit.FT? cruiseAltitude: (int)(cruiseAltitude * 0.3048F);
    }

    /**
     * Set cruise altitude (in feet). If cruise altitude is set to the same as
     * the to altitude, then the to altitude will be set to zero.
     * @param altitude The cruise altitude in feet.
     */
    public void setCruiseAltitude(int altitude) {
        this.cruiseAltitude = altitude;
        // The comparison runs after assignment. For example, with toAltitude 3000, setting cruise
        // to 3000 resets toAltitude to 0.
        if(this.toAltitude == this.cruiseAltitude)
            setToAltitude(0);
    }

    public int getToAltitude() {
        return getToAltitude(FALocation.getAltitudeUnit());
    }

    public int getToAltitude(Units.AltitudeUnit altUnit) {
        return altUnit == Units.AltitudeUnit.FT? toAltitude: (int)(toAltitude * 0.3048F);
    }

    public void setToAltitude(int toAltitude) {
        this.toAltitude = toAltitude;
    }
    
    public int getActualToAltitude() {
        return getActualToAltitude(FALocation.getAltitudeUnit());
    }

    public int getActualToAltitude(Units.AltitudeUnit altUnit) {
        return altUnit == Units.AltitudeUnit.FT? actualToAltitude: (int)(actualToAltitude * 0.3048F);
    }

    public void setActualToAltitude(int actualToAltitude) {
        this.actualToAltitude = actualToAltitude;
    }

    public int getConstrainedToAltitude() {
        return getConstrainedToAltitude(FALocation.getAltitudeUnit());
    }

    public int getConstrainedToAltitude(Units.AltitudeUnit altUnit) {
        return altUnit == Units.AltitudeUnit.FT? constrainedToAltitude: (int)(constrainedToAltitude * 0.3048F);
    }

    public void setConstrainedToAltitude(int constrainedToAltitude) {
        this.constrainedToAltitude = constrainedToAltitude;
    }

    public int getVNavAlert() {
		return vNavAlert;
	}

	public void setVNavAlert(int vNavAlert) {
		this.vNavAlert = vNavAlert;
	}

	public Waypoint getCruiseAltAcquired() {
		return cruiseAltAcquired;
	}

	public void setCruiseAltAcquired(Waypoint cruiseAltAcquired) {
		this.cruiseAltAcquired = cruiseAltAcquired;
	}

	public Waypoint getLeaveCruiseAlt() {
		return leaveCruiseAlt;
	}

	public void setLeaveCruiseAlt(Waypoint leaveCruiseAlt) {
		this.leaveCruiseAlt = leaveCruiseAlt;
	}

	public ArrayList<String> getComments() {
		return comments;
	}

	public void setComments(ArrayList<String> comments) {
		this.comments = comments;
	}

	public void addComment(int location, String object) {
		this.comments.add(location, object);
	}

	public boolean addComment(String object) {
		return this.comments.add(object);
	}
	
	public String getComment(int location) {
		return this.comments.get(location);
	}

	public boolean isDoTouchAndGo() {
		return doTouchAndGo;
	}

	public void setDoTouchAndGo(boolean doTouchAndGo) {
		this.doTouchAndGo = doTouchAndGo;
		// Setting this flag to true clears full landing. The nested call passes false, so it does
		// not call back into this setter.
		if(this.doTouchAndGo && isDoFullLanding())
			setDoFullLanding(false);
	}

	public boolean isDoFullLanding() {
		return doFullLanding;
	}

	public void setDoFullLanding(boolean doFullLanding) {
		this.doFullLanding = doFullLanding;
		if(this.doFullLanding && isDoTouchAndGo())
			setDoTouchAndGo(false);
	}

	public boolean isCurrent() {
		return isCurrent;
	}

	public void setCurrent(boolean isCurrent) {
		// Timestamps are taken only on transitions. Calling setCurrent(true) again does not move
		// timeOverFrom, and setting false while not current leaves timeOverTo unchanged.
		if(!this.isCurrent && isCurrent)
			timeOverFrom = System.currentTimeMillis();
		if(this.isCurrent && !isCurrent)
			timeOverTo = System.currentTimeMillis();
		this.isCurrent = isCurrent;
	}

	public long getEta() {
		return eta;
	}

	public void setEta(long eta) {
		this.eta = eta;
	}

	public long getAte() {
		// Gives 0 until the leg has been both entered and left. For example, timeOverFrom 1000 and
		// timeOverTo 61000 give 60000 ms.
		long ate = 0;
		if(this.timeOverFrom != 0 && this.timeOverTo != 0)
			ate = this.timeOverTo - this.timeOverFrom;
		return ate;
	}

	public long getAta() {
		// Remains 0 until the leg stops being current.
		return timeOverTo;
	}

	@Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // This order must match the private Parcel constructor; the in-flight state is not
        // written.
        out.writeParcelable(from, flags);
        out.writeParcelable(to, flags);
        out.writeLong(ete);
        out.writeInt(cruiseAltitude);
        out.writeInt(toAltitude);
        out.writeStringList(comments);
        out.writeInt(doTouchAndGo? 1: 0);
        out.writeInt(doFullLanding? 1: 0);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The version goes first, then the primitives and comments, then each waypoint behind a
        // presence flag. The waypoints are written through Waypoint.writeObject rather than
        // out.writeObject.
        Log.v(this, "Serialising \"%s\" (v%d).", Leg.class.getSimpleName(), CLASS_VERSION);
        // *** Important: Must write version first! ***
        out.writeInt(CLASS_VERSION);
        
        // Data members
        out.writeLong(ete);
        out.writeInt(cruiseAltitude);
        out.writeInt(toAltitude);
        out.writeObject(comments);
        out.writeBoolean(doTouchAndGo);
        out.writeBoolean(doFullLanding);
        
        // Objects are written last, each preceded by a presence flag
        out.writeBoolean(from != null);
        if(from != null)
            from.writeObject(out);
        out.writeBoolean(to != null);
        if(to != null)
            to.writeObject(out);
    }
    
    @SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int serialClassVersion = in.readInt();
        Log.v(this, "Deserialising \"%s\" (v%d).", Leg.class.getSimpleName(), serialClassVersion);
        
        // Handle old class versions for backwards compatibility
        ete = in.readLong();
        cruiseAltitude = in.readInt();
        toAltitude = in.readInt();
        // Version 1 streams lack these fields, so the leg keeps null comments and false flags.
        if(serialClassVersion >= 2) {
        	comments = (ArrayList<String>)in.readObject();
	        doTouchAndGo = in.readBoolean();
	        doFullLanding = in.readBoolean();
        }
        
        // Read objects (order is important!)
        boolean isObjectPresent = in.readBoolean();
        // A Waypoint is created only when its flag is true; otherwise the end stays null,
        // mirroring the null check in writeObject.
        if(isObjectPresent) {
            from = new Waypoint();
            from.readObject(in);
        }
        isObjectPresent = in.readBoolean();
        if(isObjectPresent) {
            to = new Waypoint();
            to.readObject(in);
        }
    }

    public String toString() {
        // Shows the destination name, or an empty string when there is no destination.
        return to != null? to.getName(): "";
    }
    
    public double getDistance() {
    	// Returns 0 unless both ends are set; getLegBearing behaves the same way, and getName
    	// returns null in that case.
    	return to != null && from != null? from.distanceTo(to): 0;
    }
    
    public double getDistance(Units.DistanceUnit distUnit) {
    	return to != null && from != null? from.distanceTo(to, distUnit): 0;
    }
    
    public float getLegBearing() {
    	return to != null && from != null? (float)from.bearingTo(to): 0;
    }
    
    public String getName() {
    	return to != null && from != null? String.format("%s - %s", from.getName(), to.getName()): null;
    }


}
