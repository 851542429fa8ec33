/*
 * Wraps one SQLiteDatabase, opened through DbOpenHelper in writable or readable mode, and offers
 * generic insert, update, delete and existence checks by table and key columns, plus queries for
 * points, airspaces, planes, frequencies, runways, maps and docs. Most query methods join a fixed
 * column list with a WHERE clause of "?" placeholders and return the raw Cursor, which the caller
 * must close. getPlanes, getWaypoint, getElevation, selectAllPoints and getDefaultUserWaypointName
 * read their cursors into values themselves. Map order rests on the rank column, which
 * insertOrUpdate, packMaps and moveMapUp/moveMapDown keep up. AIP data is replaced in two steps,
 * markAipDataForDelete then deleteDeletedAipData, and rows whose source is USER are kept.
 */
package com.zalrito.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zalrito.R;
import com.zalrito.docs.DocType;
import com.zalrito.exceptions.InvalidRecordException;
import com.zalrito.navigation.CgLimit;
import com.zalrito.navigation.FALocation;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.Units;
import com.zalrito.navigation.Waypoint;
import com.zalrito.navigation.WeightStation;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Use this class to get access to the DB.<br>
 * <br>
 * From an activity (or other context) you can create a data helper and run a
 * fast query like this:<br>
 *   Cursor c = new DataHelper(this, 1).getAirspacesInRect(1.0, 1.0, 2.0, 2.0);<br>
 */
public class DataHelper {

	/**
	 * Use this as argument to open a writable DB.
	 */
	public static final int DB_WRITABLE = 0;
	
	/**
	 * Use this as argument to open a read only DB.
	 */
	public static final int DB_READ_ONLY = 1;
	
	public static final String DOC_TYPE_MISC_DOC = "MISC_DOC";
	public static final String DOC_TYPE_METAR = "METAR";
	public static final String DOC_TYPE_TAF = "TAF";
	public static final String DOC_TYPE_NOTAM_FIR = "NOTAM_FIR";
	public static final String DOC_TYPE_NOTAM_AD = "NOTAM_AD";
	public static final String DOC_TYPE_CHART_SID = "CHART_SID";
	public static final String DOC_TYPE_CHART_STAR = "CHART_STAR";
	public static final String DOC_TYPE_CHART_IAC = "CHART_IAC";
	public static final String DOC_TYPE_CHART_VAC = "CHART_VAC";
	public static final String DOC_TYPE_CHART_APDC = "CHART_APDC";
	public static final String DOC_TYPE_CHART_GMC = "CHART_GMC";
	public static final String DOC_TYPE_AIRP_TEXT = "AIRP_TXT";
	public static final String DOC_TYPE_CHART_UL_AF = "CHART_UL_AF";
	public static final String DOC_TYPE_CHART_AIRP_DIAG = "AIRP_DIAG";
	
	/**
	 * DS_USER is the source value that gets special treatment: markAipDataForDelete never flags
	 * such rows, and insertOrUpdate skips a non-user point when a USER point with the same type,
	 * country and name exists.
	 */
	public static final String DS_USER = "USER";
	public static final String DS_COMMUNITY_AIP = "COMMAIP";
	/**
	 * CGL_CAT_N matches the literal 'CAT_N' that getPlanes puts in its cg_limit query, so only
	 * limits of that category are loaded onto planes.
	 */
	public static final String CGL_CAT_N = "CAT_N";
	public static final String CGL_CAT_U = "CAT_U";
	public static final String WS_PILOT = "PILOT";
	public static final String WS_PASSENGER = "PASSENGER";
	public static final String WS_LUGGAGE = "LUGGAGE";
	public static final String WS_TANK = "TANK";
	public static final String WS_OTHER = "OTHER";
	
	/**
	 * Point type codes stored in point.type. insertOrUpdate rejects a point whose type is not in
	 * ALL_POINT_TYPES, so a new code must be added to that array as well as declared here.
	 */
	public static final String PT_TYPE_AF_AD = "AF.AD";
	public static final String PT_TYPE_AF_UL = "AF.UL";
	public static final String PT_TYPE_AF_H = "AF.H";
	public static final String PT_TYPE_RP = "RP";
	public static final String PT_TYPE_IT = "IT";
	public static final String PT_TYPE_US = "US";
	public static final String PT_TYPE_OTHER = "OTHER";
	public static final String PT_TYPE_PL_CITY = "PL.CITY";
	public static final String PT_TYPE_PL_OBSTACLE = "PL.OBSTACLE";
	public static final String PT_TYPE_RN_VOR = "RN.VOR";
	public static final String PT_TYPE_RN_NDB = "RN.NDB";
	public static final String PT_TYPE_RN_VORDME = "RN.VOR-DME";
	public static final String PT_TYPE_RN_VORTAC = "RN.VORTAC";
	public static final String PT_TYPE_RN_TACAN = "RN.TACAN";
	public static final String PT_TYPE_MRK_EOC = "MRK.EOC";
	public static final String PT_TYPE_MRK_EOD = "MRK.EOD";
	public static final String PT_TYPE_MRK_TOC = "MRK.TOC";
	public static final String PT_TYPE_MRK_TOD = "MRK.TOD";
	public static final String PT_TYPE_MRK_EOCTOD = "MRK.EOCTOD";
	public static final String PT_TYPE_MRK_EODTOC = "MRK.EODTOC";
	
	/**
	 * ALL_POINT_TYPES is the whitelist checked on insert. The arrays below are subsets meant as
	 * the types filter of the point queries, where each element becomes one "type = ?" term.
	 */
	public static final String[] ALL_POINT_TYPES = { PT_TYPE_AF_AD, PT_TYPE_AF_UL, PT_TYPE_AF_H, PT_TYPE_RN_VOR, PT_TYPE_RN_NDB, PT_TYPE_RN_VORDME, 
		PT_TYPE_RN_VORTAC, PT_TYPE_RN_TACAN, PT_TYPE_RP, PT_TYPE_IT, PT_TYPE_PL_CITY, PT_TYPE_PL_OBSTACLE, PT_TYPE_US, PT_TYPE_OTHER,
		PT_TYPE_MRK_EOC, PT_TYPE_MRK_EOD, PT_TYPE_MRK_TOC, PT_TYPE_MRK_TOD, PT_TYPE_MRK_EOCTOD, PT_TYPE_MRK_EODTOC };	
	public static final String[] AIRFIELDS_TYPES = { PT_TYPE_AF_AD, PT_TYPE_AF_UL, PT_TYPE_AF_H };
	public static final String[] RNAV_TYPES = { PT_TYPE_RN_VOR, PT_TYPE_RN_NDB, PT_TYPE_RN_VORDME, PT_TYPE_RN_VORTAC, PT_TYPE_RN_TACAN };
	public static final String[] OTHER_WP_TYPES = { PT_TYPE_RP, PT_TYPE_IT, PT_TYPE_PL_CITY, PT_TYPE_PL_OBSTACLE, PT_TYPE_US };
	/**
	 * GOTO_TYPES holds every type in ALL_POINT_TYPES except PL.CITY, PL.OBSTACLE and the six MRK
	 * marker types.
	 */
	public static final String[] GOTO_TYPES = { PT_TYPE_AF_AD, PT_TYPE_AF_UL, PT_TYPE_AF_H, PT_TYPE_RN_VOR, PT_TYPE_RN_NDB, PT_TYPE_RN_VORDME, 
		PT_TYPE_RN_VORTAC, PT_TYPE_RN_TACAN, PT_TYPE_RP, PT_TYPE_IT, PT_TYPE_US, PT_TYPE_OTHER  };
	
	/**
	 * Docs that have this many download errors are not included in
	 * getChartsToDownload().
	 */
	private static int MAX_DOWNLOAD_ERRORS = 3;

	// common query fields
	public static final String SELECT_POINT_BASE = "select id_point as _id," +
			"id_point,country_code,region_code,name,description,type, lat, lon, " +
			"elevation, icao_aiport as icao_airport, population,source ";
	
	/**
	 * east, north, west and south form each airspace's bounding box, which getAirspacesInRect
	 * tests for overlap.
	 */
	public static final String SELECT_AIRSPACE_BASE = "select id_airspace as _id," +
			"id_airspace,country_code,name, category, alt_top_reference," + 
			" alt_top_unit, alt_top, alt_bottom_reference, " +
			"alt_bottom_unit, alt_bottom, east, north, west, south ";
	
	public static final String SELECT_RUNWAYS_BASE = "select id_runway as _id," +
			" id_runway, source, airport_code,length_ft, width_ft, surface," +
			" lighted, closed, le_ident, le_latitude, le_longitude, " +
			"le_elevation_ft, le_heading_degT, le_displaced_threshold_ft, " +
			"le_toda, le_lda, le_asda, he_ident, he_latitude, " +
			"he_longitude, he_elevation_ft, he_heading_degT, " +
			"he_displaced_threshold_ft, he_toda, he_lda, he_asda ";
	
	public static final String SELECT_WEIGHT_STATION_BASE = "select id_weight_station as _id,"+
			" id_weight_station, id_plane, name, rank, is_deletable, is_empty_weight," +
			" empty_weight, arm, load_type, fuel_capacity, unusable_fuel, max_load," +
			"default_value ";
	
	public static final String SELECT_PLANE_BASE = "select id_plane as _id," +
			"id_plane,call_sign,cruise_speed,climb_speed,descent_speed," +
			"climb_rate,descent_rate,manufacturer,model,speed_unit,vertical_speed_unit," +
			"fuel_unit, moment_unit,fuel_type,avg_fuel_flow," +
			"max_takeoff_weight, max_landing_weight ";

	public static final String SELECT_CG_LIMIT_BASE = "select id_cg_limit as _id, "+
			"id_cg_limit, id_plane,weight,arm, rank,limit_categ ";

	public static final String SELECT_FREQUENCIES_BASE = "select id_frequency as _id, id_frequency," +
			" source,airport_code,code_type,description,frequency_mhz ";
	
	/**
	 * rank orders the maps. overlay and active are the flags that getOverlayMaps and getActiveMaps
	 * filter on, and download_id is the key getDownloadingMap looks up.
	 */
	public static final String SELECT_MAP_BASE = "select id_map as _id, id_map, fa_id, map_name, group_name, description, author, " +
			"author_email, author_website, source_name, source_url, tile_type, map_folder, extension, " +
			"min_zoom, max_zoom, rank, active, google_tiles, overlay, upscale, directory_status, download_id, " +
			"created, downloaded ";
	
	/**
	 * error_count is compared with MAX_DOWNLOAD_ERRORS in getChartsToDownload and with 1 or 999 in
	 * getDocumentsForAirport.
	 */
	public static final String SELECT_DOCS_BASE = "select id_doc as _id,id_doc,country_code,name,type," +
			"doc_type,doc_name,doc_url,doc_filename,download_request_source,download_request_date," +
			"download_date,download_result,error_count ";
	
	/**
	 * Passed to DbOpenHelper and used for the localized messages of the exceptions thrown by
	 * insertOrUpdate and isRecordValid.
	 */
	private Context context;
	/**
	 * The one database handle behind every method. After close() this helper should not be used
	 * again.
	 */
	private SQLiteDatabase db;
			
	/**
	 * Any mode other than DB_WRITABLE opens a readable database. Opening can throw
	 * SQLiteException, which this constructor declares.
	 */
	public DataHelper(Context context, int mode) throws SQLiteException {
		this.context = context;
		DbOpenHelper h = new DbOpenHelper(this.context);
		if (mode == DB_WRITABLE) {
			this.db = h.getWritableDatabase();
			Log.v(this, "Created & obtained a writable DB.");
		} else {
			this.db = h.getReadableDatabase();
			Log.v(this, "Created & obtained a readable DB.");
		}
	}
	
	/**
	 * Emits one "type = ?" per element, joined by OR. For example {"RP","IT"} gives "type = ?  OR
	 * type = ? ". Callers wrap the result in parentheses so the ORs do not bind with the
	 * surrounding ANDs. An empty array gives an empty string, so callers only pass non-empty
	 * arrays.
	 */
	private String getWhereClauseForTypes(String[] types) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < types.length; i++) {
			sb.append("type = ? ");
			if (i < (types.length -1)) {
				sb.append(" OR ");
			}
		}
		return sb.toString();		
	} 

	/**
	 * Appends the types in array order, so bind positions line up with the placeholders from
	 * getWhereClauseForTypes. It must run right after that clause is appended and before any later
	 * placeholder argument is added.
	 */
	private void addTypesToArgs(ArrayList<String> args, String[] types) {
		if (args != null && types != null && types.length > 0) {
			for (String t: types) {
				args.add(t);
			}
		}
	}

	/**
	 * No WHERE clause, so USER points are removed too.
	 */
	public void deleteAllPoints() {
		this.db.delete("point", null, null);
	}
	
	/**
	 * Collects only the name column, sorted descending, and returns an empty list when the table
	 * has no rows.
	 */
	public List<String> selectAllPoints() {
		List<String> list = new ArrayList<String>();
		Cursor c = this.db.query("point", new String[]{"name"}, null, null, null, null, "name desc");
        if (c != null && c.moveToFirst()) {
            do {
	            list.add(c.getString(0));
            } while(c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
        	c.close();
        }
    	return list;
	}	

	/**
	 * Get an empty ContentValues object for the requested table, with
	 * default "not set" fields.
	 * 
	 * @param table
	 * @return
	 */
	public ContentValues getEmptyRecord(String table) {
		// Only point, plane and map get preset keys; any other table name gives an empty
		// ContentValues. For a map, deleted is set to 0 so that packMaps does not purge the new
		// row.
		ContentValues r = new ContentValues();
		if (table.equals("point")) {
			r.putNull("country_code");
			r.putNull("name");
			r.putNull("description"); 
			r.putNull("type");
			r.putNull("lat");
			r.putNull("lon");
			r.putNull("elevation");
			r.putNull("population");
		} else if (table.equals("plane")) {
			r.putNull("call_sign");
			r.putNull("cruise_speed");
			r.putNull("climb_speed");
			r.putNull("descent_speed");
			r.putNull("climb_rate");
			r.putNull("descent_rate");
		} else if (table.equals("map")) {
			r.putNull("map_name");
			r.putNull("map_folder");
			r.putNull("extension");
			r.putNull("min_zoom");
			r.putNull("max_zoom");
			r.put("deleted", 0);
		}
		return r;
	}
	
	/**
	 * Insert or overwrite a record in the table, using an <i>insert or replace</i>
	 * query. If a record with the same id (or the same key constraint in the
	 * table def) is already in the database, it is overwritten. The keys in the
	 * values are column names from the table.
	 * 
	 * @param table table to insert/update
	 * @param values fields (with format <fieldName, fieldValue>
	 * @return rowId or -1 if any error
	 */
	public long insertOrUpdate(String table, ContentValues values) throws InvalidRecordException {
		// Applies only when a type key is present. ArrayUtils.indexOf compares with equals, so any
		// value not in ALL_POINT_TYPES, null included, throws the unchecked
		// SQLiteConstraintException rather than InvalidRecordException.
		if (table.equals("point") && values.containsKey("type")) {
			if (ArrayUtils.indexOf(ALL_POINT_TYPES, values.get("type")) == -1) {
				throw new SQLiteConstraintException(context.getString(R.string.exc_bad_pt_type, values.get("type")));
			}
		}
		// A non-user point is skipped, and 0 is returned, when a USER point with the same type,
		// country and name exists.
		if (table.equals("point") && values.containsKey("source") && DataHelper.DS_USER.equals(values.get("source")) == false &&
				values.containsKey("type") && values.containsKey("country_code") && values.containsKey("name")) {
			// The type, country and name go through LIKE, so any '%' or '_' inside them act as
			// wildcards when looking for the USER duplicate.
			Cursor c = getPoints(values.getAsString("type"), values.getAsString("country_code"), values.getAsString("name"), DataHelper.DS_USER);
			// This cursor is closed once its count has been read.
			if (c != null && c.getCount() != 0) {
				c.close();
				Log.i(this, "There is a user waypoint with same country, type and name (%s, %s, %s)... Waypoint from %s will be ignored.", 
						values.getAsString("country_code"), values.getAsString("type"), values.getAsString("name"), values.getAsString("source"));
				// 0 is not a row id. The list overload of insertOrUpdate counts only keys above 0,
				// so a skipped point is not counted as inserted.
				return 0;
			}
			if (c != null) {
				c.close();
			}
		}
		// A map without a rank goes after the current highest rank. For example ranks 1..3 give
		// rank 4. On an empty table MAX(rank) is NULL, so rank stays 1.
		if (table.equals("map")) {
			if (values.containsKey("rank") == false || values.getAsInteger("rank") == null) {
				int rank = 1;
		    	// get max rank
		    	String sql = "SELECT MAX(rank) as max_rank FROM map where id_map >= ?";
		    	String[] args = {"0"};
		    	Cursor c = db.rawQuery(sql, args);
		    	c.moveToFirst();
		    	if (c.getCount() == 1 && !c.isNull(c.getColumnIndexOrThrow("max_rank"))) {
		    		rank = c.getInt(c.getColumnIndexOrThrow("max_rank")) + 1;
		    	}
		    	values.put("rank", rank);
			}
		}
		// Validation runs after the rank is filled in and before the write, so an invalid plane
		// throws InvalidRecordException and nothing is written.
		this.isRecordValid(table, values);
		// With CONFLICT_REPLACE, SQLite deletes the conflicting row and inserts a new one, so any
		// column not in values takes its default instead of keeping its old value. The result is
		// -1 on failure.
		long key = this.db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	    Log.v(this, "Inserted/updated table \"%s\", _id=%d ( from [%s]).", table, key, values.toString());
		return key;
	}
	
	/**
	 * As in insertOrUpdate(String, ContentValues).
	 * 
	 * @param table
	 * @param records
	 * @return number of successfully inserted/updated records
	 * @throws InvalidRecordException
	 */
	public int insertOrUpdate(String table, List<ContentValues> records) throws InvalidRecordException {
		// Counts records whose returned key is above 0, so skipped points (0) and failed writes
		// (-1) are not counted. An InvalidRecordException stops the loop, and records written
		// before it stay unless the caller wraps the call in a transaction.
		int r = 0;
		if (records != null) {
			for (ContentValues cv : records) {
				r += (insertOrUpdate(table, cv) > 0) ? 1 : 0;					
			}
		}
		return r;
	}
		
	/**
	 * The key column is "id_" plus the table name, for example table "map" gives id_map. Only the
	 * id is bound; the table name is placed into the SQL as given.
	 */
	public void deleteRecordWithId(String table, long id) {
		String[] args = new String[]{String.format("%d", id)};
		this.db.delete(table, "id_" + table + " = ?", args);
	}
	
	/**
	 * The key is inserted into the SQL as a column name and only the value is bound. Returns the
	 * number of deleted rows.
	 */
	public int deleteRecordWithKey(String table, String key, String value) {
		String where = key + " = ?";
		String[] args = new String[]{value};
		return db.delete(table, where, args);
	}
	
	/**
	 * Keys and values pair by index and are joined with AND, for example {"a","b"} gives "a = ?
	 * AND b = ?". keyValues must have one entry per key.
	 */
	public int deleteRecordWithKeys(String table, String[] keys, String[] keyValues) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			sb.append(key);
			sb.append(" = ?");
			if (i < (keys.length -1)) {
				sb.append(" AND ");
			}
		}
		String where = sb.toString();
		return db.delete(table, where, keyValues);
	}
	

	/**
	 * Returns the number of updated records.
	 * 
	 * @param table
	 * @param id
	 * @param values
	 * @return
	 */
	public int updateRecordWithId(String table, long id, ContentValues values) {
		String where = "id_" + table + " = ?";
		String[] args = new String[]{String.format("%d", id)};
	    // Logged before the update runs, so the message appears even when no row matches the id.
	    Log.v(this, "Updated table \"%s\", id_%s=%d ( from [%s]).", table, table, id, values.toString());
		return db.update(table, values, where, args);
	}	
	
	/**
	 * Returns the number of updated records.
	 * 
	 * @param table
	 * @param key
	 * @param value
	 * @param values
	 * @return
	 */
	public int updateRecordWithKey(String table, String key, String value, ContentValues values) {
		String where = key + " = ?";
		String[] args = new String[]{value};
	    Log.v(this, "Updated table \"%s\", %s=%s ( from [%s]).", table, key, value, values.toString());
		return db.update(table, values, where, args);
	}	
	
	/**
	 * Returns the number of updated records.
	 * 
	 * @param table
	 * @param keys
	 * @param keyValues
	 * @param values
	 * @return
	 */
	public int updateRecordWithKeys(String table, String[] keys, String[] keyValues, ContentValues values) {
		// Same AND clause as deleteRecordWithKeys, and the same rule that keyValues needs one
		// entry per key.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			sb.append(key);
			sb.append(" = ?");
			if (i < (keys.length -1)) {
				sb.append(" AND ");
			}
		}
		String where = sb.toString();
		return db.update(table, values, where, keyValues);
	}	
	
	
	/**
	 * Runs "select *" only to count matches; the cursor is closed before the result is returned.
	 */
	public boolean recordWithKeysExists(String table, String[] keys, String[] keyValues) {
		boolean r = false;
		StringBuilder sb = new StringBuilder();
		sb.append("select * from ");
		sb.append(table);
		sb.append(" where ");
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			sb.append(key);
			sb.append(" = ?");
			if (i < (keys.length -1)) {
				sb.append(" AND ");
			}
		}
		String sql = sb.toString();
		Cursor c = db.rawQuery(sql, keyValues);
		if (c != null) {
			if (c.getCount() > 0) {
				r = true;
			}
			c.close();
		}
		return r;
	}
	
	public boolean recordWithKeyExists(String table, String key, String keyValue) {
		String[] keys = new String[]{key};
		String[] keyValues = new String[]{keyValue};
		return recordWithKeysExists(table, keys, keyValues);
	}
	
	public void close() {
		db.close();
	}

	public boolean inTransaction() {
		return db.inTransaction();
	}
	
	public boolean isOpen() {
		return db.isOpen();
	}
	
	/**
	 * These pass straight to the database, so the usual Android order holds: begin,
	 * setTransactionSuccessful, end. Ending without marking success rolls the work back.
	 */
	public void beginTransaction() {
		db.beginTransaction();
	}
	
	public void endTransaction() {
		db.endTransaction();
	}
	
	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}
	
	/**
	 * Gives rawQuery a null argument array when the list is null or empty, since the SQL then has
	 * no placeholders.
	 */
	private Cursor getCursor(String sql, ArrayList<String> args) {
		String[] queryArgs = null;
		if (args != null && !args.isEmpty()) {
			queryArgs = new String[args.size()];
			args.toArray(queryArgs);
		}
		return db.rawQuery(sql, queryArgs);
	}
	
	/**
	 * The latitude bounds are bound before the longitude bounds to match the placeholder order.
	 * BETWEEN includes both ends, and a minimum above the maximum matches no rows. The name filter
	 * is a prefix match: "LF" becomes "LF%", tested against name or description.
	 */
	public Cursor getPointsInRect(double minLat, double minLon, double maxLat, double maxLon, String[] types, String name) {
		String sql = SELECT_POINT_BASE + " FROM point WHERE " +
			"(lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?)"; 
		
		ArrayList<String> args = new ArrayList<String>();
		args.add(Double.toString(minLat));
		args.add(Double.toString(maxLat));
		args.add(Double.toString(minLon));
		args.add(Double.toString(maxLon));

		if (types != null && types.length > 0) {
			sql = sql + " AND (";
			sql = sql + getWhereClauseForTypes(types);
			sql = sql + ")";
			addTypesToArgs(args, types);
		}

		if (name != null && name.length() > 0) {
			sql = sql + " AND (UPPER(name) LIKE ? OR UPPER(description) LIKE ?)";
			args.add(name + "%");
			args.add(name + "%");
		}

		// args is always created above, so this just turns it into the bind array, as getCursor
		// does.
		String[] queryArgs = null;
		if (args != null && !args.isEmpty()) {
			queryArgs = new String[args.size()];
			args.toArray(queryArgs);
		}
		return db.rawQuery(sql, queryArgs);
	}
	
	/**
	 * Select points ordered by their two-dimensional distance from a pivot, in
	 * decimal degrees; the query uses the sum of the squared differences of each
	 * coordinate instead of the real distance.
	 * 
	 * @param lat
	 * @param lon
	 * @param limit
	 * @param offset
	 * @param types
	 * @param name
	 * @return
	 */
	public Cursor getPointsFromPivot(float lat, float lon, int limit, int offset, String[] types, String name) {
		long start = System.currentTimeMillis();
		// The pivot is written into the SQL as text, so the only bound arguments are types and
		// name. dist_pivot is squared degrees, for example pivot (45,5) and point (46,7) give 1 +
		// 4 = 5.
		String sql = SELECT_POINT_BASE + ", (lat - " + Float.toString(lat) + ")*(lat - " + Float.toString(lat) + ")" +
				"+(lon - " + Float.toString(lon) + ")*(lon - " + Float.toString(lon) + ") as dist_pivot FROM point ";

		ArrayList<String> args = null;
		if (types != null && types.length > 0) {
			args = new ArrayList<String>();
			sql = sql + " WHERE (" + getWhereClauseForTypes(types) + ")";
			addTypesToArgs(args, types);
		}

		// The filter opens with WHERE when no types were given, and otherwise is appended with AND
		// to the type clause.
		if (name != null && name.length() > 0) {
			if (args == null){
				args = new ArrayList<String>();
			}
			if (sql.indexOf("WHERE") == -1) {
				sql = sql + " WHERE ";
			} else {
				sql = sql + " AND ";
			}
			sql = sql + "(UPPER(name) LIKE ? OR UPPER(description) LIKE ?)";
			args.add(name + "%");
			args.add(name + "%");
		}		

		sql = sql + " ORDER BY dist_pivot ASC";
		
		// OFFSET is only added together with LIMIT, so an offset is ignored when limit is 0 or
		// less.
		if (limit > 0) {
			sql = sql + String.format(" LIMIT %d", limit);
			if (offset > 0) {
				sql = sql + String.format(" OFFSET %d", offset);
			}
		}
		
		String[] queryArgs = null;
		if (args != null && !args.isEmpty()) {
			queryArgs = new String[args.size()];
			args.toArray(queryArgs);
		}
		
		Cursor c = db.rawQuery(sql, queryArgs);
		// getCount makes the cursor run the query, so the logged time includes its execution.
		Log.v(this, "Returning %d rows (%dms).\n\tSQL = %s", c.getCount(), System.currentTimeMillis() - start, sql);
		
		return c;
	}
	
	/**
	 * Builds the same type and name filter as getPointsFromPivot, but sorts alphabetically by
	 * name.
	 */
	public Cursor getPointsByName(int limit, int offset, String[] types, String name) {
		long start = System.currentTimeMillis();
		String sql = SELECT_POINT_BASE + " FROM point ";
						
		ArrayList<String> args = null;
		if (types != null && types.length > 0) {
			List<String> list = new ArrayList<String>();
			args = new ArrayList<String>();
			sql = sql + " WHERE (" + getWhereClauseForTypes(types) + ")";
			addTypesToArgs(args, types);
		}

		if (name != null && name.length() > 0) {
			if (args == null){
				args = new ArrayList<String>();
			}
			if (sql.indexOf("WHERE") == -1) {
				sql = sql + " WHERE ";
			} else {
				sql = sql + " AND ";
			}
			sql = sql + "(UPPER(name) LIKE ? OR UPPER(description) LIKE ?)";
			args.add(name + "%");
			args.add(name + "%");
		}		

		sql = sql + " ORDER BY name ASC";
		
		if (limit > 0) {
			sql = sql + String.format(" LIMIT %d", limit);
			if (offset > 0) {
				sql = sql + String.format(" OFFSET %d", offset);
			}
		}
		
		String[] queryArgs = null;
		if (args != null && !args.isEmpty()) {
			queryArgs = new String[args.size()];
			args.toArray(queryArgs);
		}
		
		Cursor c = db.rawQuery(sql, queryArgs);
		Log.v(this, "Returning %d rows (%dms).\n\tSQL = %s", c.getCount(), System.currentTimeMillis() - start, sql);
		
		return c;
	}


	/***
	 * Select points of the requested "type", country and name.
	 * 
	 * @param type
	 * @param country
	 * @param name
	 * @return
	 */
	public Cursor getPoints(String type, String country, String name) {
		// Every argument goes through LIKE, where a null becomes "%". That matches any non-NULL
		// value, not NULL columns. SQLite LIKE ignores ASCII case by default.
		String sql = SELECT_POINT_BASE + " FROM point WHERE " +
			"type LIKE ? AND country_code LIKE ? and name LIKE ?";
		ArrayList<String> args = new ArrayList<String>();
		args.add(type == null ? "%" : type);
		args.add(country == null ? "%" : country);
		args.add(name == null ? "%" : name);
		String[] queryArgs = new String[args.size()];
		args.toArray(queryArgs);
		Cursor c = db.rawQuery(sql, queryArgs);
		return c;
	}

	/***
	 * Select points of the requested "type", country, name and source.
	 * 
	 * @param type
	 * @param country
	 * @param name
	 * @param source
	 * @return
	 */
	public Cursor getPoints(String type, String country, String name, String source) {
		// Unlike the other three filters, source is compared with "=". A null source becomes
		// "UNSPEC", which only matches rows with that exact value.
		String sql = SELECT_POINT_BASE + " FROM point WHERE " +
			"type LIKE ? AND country_code LIKE ? and name LIKE ? and source = ?";
		ArrayList<String> args = new ArrayList<String>();
		args.add(type == null ? "%" : type);
		args.add(country == null ? "%" : country);
		args.add(name == null ? "%" : name);
		args.add(source == null ? "UNSPEC" : source);
		String[] queryArgs = new String[args.size()];
		args.toArray(queryArgs);
		Cursor c = db.rawQuery(sql, queryArgs);
		return c;
	}

	public String getDefaultUserWaypointName() {
		return getDefaultUserWaypointName(null);
	}
	
	/**
	 * Returns "radix N" with N one above the highest number already used. For example names "Point
	 * 1", "Point 3" and "Point x" give "Point 4", and with none found the result is "Point 1". The
	 * LIKE step ignores case but the regex does not, so "point 7" is skipped. A digit run beyond
	 * int range makes parseInt throw NumberFormatException.
	 */
	public String getDefaultUserWaypointName(String radix) {
		int r = 1;
		if (radix == null || radix.isEmpty()) {
			radix = "Point";
		}
		String sql = "select name FROM point WHERE name LIKE ?";
		String[] queryArgs = new String[] {radix + " %"};
		Cursor c = db.rawQuery(sql, queryArgs);
		if (c != null) {
			c.moveToFirst();
			Pattern pattern = Pattern.compile("^" + radix + " (\\d+)$");
			while (c.isAfterLast() == false) {
				String name = c.getString(c.getColumnIndexOrThrow("name"));
				Matcher matcher = pattern.matcher(name);
				if (matcher.find()) {
					int pointIndex = Integer.parseInt(matcher.group(1));
					if (pointIndex >= r) {
						r = pointIndex + 1;
					}
				}	
				c.moveToNext();
			}
			c.close();
		}
		return radix + " " + Integer.toString(r);	
	}
	
	/**
	 * Get a waypoint by country code and name. If cursor length is not
	 * 1 then return null.
	 * 
	 * @param country
	 * @param name
	 * @return
	 */
	public Waypoint getWaypoint(String country, String name) {
		// Matches any type, with country and name through LIKE. Only exactly one row gives a
		// waypoint; zero or several rows log a warning and return null.
		Waypoint waypoint;
		Cursor c = getPoints("%", country, name);
		if (c != null && c.getCount() == 1) {
			c.moveToFirst();
			waypoint = new Waypoint(c);
			c.close();
		} else {
			Log.w(this, "Queried waypoint (country=%s,  name=%s) but %s... Returning null.", country, name,
					c == null ? "had a null cursor" : String.format("had %d records", c.getCount()));
			waypoint = null;
		}
		return waypoint;
	}
	
	/**
	 * Get a waypoint near the provided coordinates (within 1 NM), if exactly 
	 * one with that name exists. Else return null.
	 * 
	 * @param name
	 * @param latitude
	 * @param longitude
	 * @return
	 */
	public Waypoint getWaypoint(String name, double latitude, double longitude) {
		// guess only carries the coordinates for the distance check. The name is matched across
		// all types and countries, and a waypoint is returned only when exactly one row matches
		// and it lies within 1 NM.
		Waypoint guess = new Waypoint();
		guess.setLatitude(latitude);
		guess.setLongitude(longitude);
		Cursor c = getPoints("%", "%", name);
		if (c != null && c.getCount() == 1) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Waypoint found = new Waypoint(c);
				if (found.distanceTo(guess, Units.DistanceUnit.NM) < 1.0) {
					return found;
				}
				c.moveToNext();
			}
		}
		Log.w(this, "Queried waypoint with name=%s around (%s, %s) but %s... Returning null.", name, 
				FALocation.convert(latitude, 17, 1),
				FALocation.convert(longitude, 16, 1),
				c == null ? "had a null cursor" : String.format("found nothing close enough in %d records", c.getCount()));
		return null;
	}
	
	/***
	 * Select points of the requested "type" whose upper-cased description
	 * matches the parameter pattern.
	 * 
	 * @param type
	 * @param country
	 * @param description
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	public Cursor getPointsByDesc(String type, String country, String description) {
		// The description is upper-cased with the default locale (hence the suppression) and gets
		// no wildcards added, so callers supply them.
		String sql = SELECT_POINT_BASE + " FROM point WHERE " +
			"type LIKE ? AND country_code LIKE ? and UPPER(description) LIKE ? ORDER BY UPPER(description)";
		ArrayList<String> args = new ArrayList<String>();
		args.add(type == null ? "%" : type);
		args.add(country == null ? "%" : country);
		args.add(description != null ? description.toUpperCase() : "%");
		String[] queryArgs = new String[args.size()];
		args.toArray(queryArgs);
		Cursor c = db.rawQuery(sql, queryArgs);
		return c;
	}

	/***
	 * Select user points of the requested "type" whose name starts with, or
	 * whose description contains, the parameter string.
	 * 
	 * @param source
	 * @param type
	 * @param country
	 * @param name
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	public Cursor getPointsFromSource(String source, String type, String country, String name) {
		String sql = SELECT_POINT_BASE + " FROM point WHERE " +
			"source = ? AND type LIKE ? AND country_code LIKE ? and " +
			"(UPPER(name) LIKE ? or UPPER(description) LIKE ?) ORDER BY UPPER(name)";
		ArrayList<String> args = new ArrayList<String>();
		// Source is matched exactly. The name is always a prefix match; the description is a
		// contains match when the name has more than one character. For example "AB" gives "AB%"
		// and "%AB%", while "A" gives "A%" twice.
		args.add(source);
		args.add(type == null ? "%" : type);
		args.add(country == null ? "%" : country);
		// the name only has to start with the string
		args.add(name != null ? name.toUpperCase() + "%" : "%");
		if (name != null) {
			if (name.length() > 1) {
				args.add("%" + name.toUpperCase() + "%");
			} else {
				args.add(name.toUpperCase() + "%");
			}
		}
		else args.add("%");
		String[] queryArgs = new String[args.size()];
		args.toArray(queryArgs);
		Cursor c = db.rawQuery(sql, queryArgs);
		return c;
	}

	/***
	 * Return the elevation of the requested point, or 0 if not found.
	 * 
	 * @param country
	 * @param type
	 * @param name
	 * @param units 1 to convert the elevation from feet to meters
	 * @return
	 */
	public double getElevation(String country, String type, String name, int units) {
		// Reads the elevation of the first matching row, or 0 when none matches. With units 1 it
		// is multiplied by 0.3048, so 1000 gives about 304.8.
		double r, ele = 0;
		Cursor c = getPoints(type, country, name);
		if (c.getCount() > 0) {
			c.moveToFirst();
			ele = c.getDouble(c.getColumnIndexOrThrow("elevation"));
		}
		c.close();
		if (units == 1) {
			r = ele * 0.3048f;
		} else {
			r = ele;
		}
		return r;
	}

	/**
	 * The boxes overlap when east > minLon, west < maxLon, north > minLat and south < maxLat. The
	 * comparisons are strict, so a box that only touches the edge is excluded. The arguments are
	 * added in that same order.
	 */
	public Cursor getAirspacesInRect(double minLat, double minLon, double maxLat, double maxLon) {
		String sql = SELECT_AIRSPACE_BASE + " FROM airspace WHERE " +
			"(east > ? AND west < ? AND north > ? AND south < ?)"; 
		
		ArrayList<String> args = new ArrayList<String>();
		args.add(Double.toString(minLon));
		args.add(Double.toString(maxLon));
		args.add(Double.toString(minLat));
		args.add(Double.toString(maxLat));

		String[] queryArgs = new String[args.size()];
		args.toArray(queryArgs);

		return db.rawQuery(sql, queryArgs);
	}

	/**
	 * A null call sign is replaced by "", which only matches an empty call sign. For each plane
	 * row, two more queries load its weight stations and CAT_N CG limits before the next row is
	 * read.
	 */
	public List<Plane> getPlanes(String callSign) {
		List<Plane> r = new ArrayList<Plane>();
		
		String sql = SELECT_PLANE_BASE + " FROM plane" +
				" WHERE UPPER(call_sign) LIKE ?";
		ArrayList<String> args = new ArrayList<String>();
		args.add(callSign != null ? callSign : "");
		String[] queryArgs = new String[args.size()];
		args.toArray(queryArgs);
		Cursor c = db.rawQuery(sql, queryArgs);

		Log.v(this, "Creating plane list for \"%s\" (%d planes)...", callSign, c.getCount());
		
		c.moveToFirst();
		while (c.isAfterLast() == false) {
			Plane plane = new Plane(c);
			r.add(plane);
			Log.v(this, "  -> Adding plane %s (%s, %s)", plane.getCallSign(), 
					plane.getManufacturer(), plane.getModel());
			// add related weight stations
			sql = SELECT_WEIGHT_STATION_BASE + " FROM weight_station" +
					" WHERE id_plane = ?";
			// The one-element id array is reused for both child queries of this plane.
			String wArgs[] = {Long.toString(plane.getId())};
			Cursor c2 = db.rawQuery(sql, wArgs);
			c2.moveToFirst();
			List<WeightStation> weightStations = new ArrayList<WeightStation>();
			while (c2.isAfterLast() == false) {
				WeightStation ws = new WeightStation(c2);
				ws.setPlane(plane);
				weightStations.add(ws);
				c2.moveToNext();
			}
			// The child queries have no ORDER BY, so order comes only from these comparators.
			Collections.sort(weightStations, new WeightStation.WsComparator());
			Log.v(this, "    -> %d weight stations", weightStations.size());
			c2.close();
			plane.setWeightStations(weightStations);
			// add related CG limits 
			sql = SELECT_CG_LIMIT_BASE + " FROM cg_limit" +
					" WHERE limit_categ = 'CAT_N' AND id_plane = ?"; 
			c2 = db.rawQuery(sql, wArgs);
			c2.moveToFirst();
			List<CgLimit> cgLimits = new ArrayList<CgLimit>();
			while (c2.isAfterLast() == false) {
				CgLimit cgl = new CgLimit(c2);
				cgl.setPlane(plane);
				cgLimits.add(cgl);
				c2.moveToNext();
			}		
			Collections.sort(cgLimits, new CgLimit.CgLimitComparator());
			Log.v(this, "    -> %d CG limits", cgLimits.size());
			c2.close();
			plane.setCgLimitsCatN(cgLimits);
			// next plane
			c.moveToNext();
		}
		c.close();
		
		return r;
	}

	@SuppressLint("DefaultLocale")
	public Cursor getFrequencies(String airfield) {
		String sql = SELECT_FREQUENCIES_BASE + " FROM frequency" +
				" WHERE UPPER(airport_code) LIKE ?";
		ArrayList<String> args = new ArrayList<String>();
		args.add(airfield != null ? airfield.toUpperCase() : "");
		return getCursor(sql, args);
	}

	@SuppressLint("DefaultLocale")
	public Cursor getRunways(String airfield) {
		String sql = SELECT_RUNWAYS_BASE + " FROM runway" +
			" WHERE UPPER(airport_code) LIKE ?";
		ArrayList<String> args = new ArrayList<String>();
		args.add(airfield != null ? airfield.toUpperCase() : "");
		return getCursor(sql, args);
	}
	
	/**
	 * Mark all maps as <i>deleted</i> (set the "deleted" column to 1).
	 * packMaps() permanently removes the maps still marked as deleted.
	 */
	public void markAllMapsDeleted() {
		// No WHERE clause: every map is flagged until it is re-saved with deleted 0 or purged by
		// packMaps.
		String sql = "UPDATE map SET deleted = 1";
		db.execSQL(sql);
	}

	/**
	 * Permanently delete all maps marked as deleted and
	 * re-order remaining maps to remove gaps.
	 * 
	 */
	public void packMaps() {
		// Flagged rows are deleted first so that renumbering covers only the maps that remain. For
		// example ranks 1, 3, 4 become 1, 2, 3. Rows sharing a rank get consecutive ranks in
		// cursor order.
		Log.d(this, "Packing maps...");
		// delete all records marked as deleted
		String sql = "DELETE FROM map WHERE deleted = 1";
		db.execSQL(sql);
		// renumber the remaining ranks from 1 to remove gaps
		sql = "SELECT * FROM map ORDER BY rank";
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		int i = 1;
		String[] args = new String[2];
		// The count check stops the loop at once when no maps remain.
		while (c.getCount() > 0 && c.isAfterLast() == false) {
			int idMap = c.getInt(c.getColumnIndexOrThrow("id_map"));
			sql = "UPDATE map SET rank = ? WHERE id_map = ?";
			args[0] = String.valueOf(i);
			args[1] = String.valueOf(idMap);
			db.execSQL(sql, args);
			String name = c.getString(c.getColumnIndexOrThrow("map_name"));
			Log.v(this, "  -> Maps %-25s #%d", name, i);
			c.moveToNext();
			i++;
		}
		c.close();
	}
	

	/**
	 * Select all overlay maps, sorted by ascending rank.
	 * 
	 * @return a Cursor
	 */
	public Cursor getOverlayMaps() {
		String sql = SELECT_MAP_BASE + " FROM map" +
				" WHERE overlay = 1 ORDER BY rank";
		Cursor c = db.rawQuery(sql, null);
		return c;		
	}
		
	/**
	 * Select all currently active maps, sorted by <i>overlay</i> 
	 * (overlays first) and ascending rank.
	 * 
	 * @return a Cursor
	 */
	public Cursor getActiveMaps() {
		String sql = SELECT_MAP_BASE + " FROM map" +
				" WHERE active = 1 ORDER BY overlay DESC, rank";
		Cursor c = db.rawQuery(sql, null);
		return c;		
	}		
	
	/**
	 * Select all maps, sorted by rank.
	 * 
	 * @return a Cursor 
	 */
	public Cursor getMaps() {
		String sql = SELECT_MAP_BASE + " FROM map" +
				" ORDER BY rank";
		Cursor c = db.rawQuery(sql, null);
		return c;		
	}
	
	public Cursor getMap(long id) {
		String sql = SELECT_MAP_BASE + " FROM map" +
				" WHERE id_map = ?";
		String[] args = { String.valueOf(id) };
		Cursor c = db.rawQuery(sql, args);
		return c;		
	}
	
	/**
	 * Get a map based on its download id
	 * 
	 * @return a Cursor 
	 */
	public Cursor getDownloadingMap(long id) {
		String sql = SELECT_MAP_BASE + " FROM map" +
				" WHERE download_id = ?";
		String[] args = { String.valueOf(id) };
		Cursor c = db.rawQuery(sql, args);
		return c;		
	}
	
	/**
	 * Select the maps matching the given where clause.
	 * 
	 * @return a Cursor 
	 */
	public Cursor getMaps(String where, String[] args) {
		String sql = SELECT_MAP_BASE + " FROM map" +
				" WHERE " + where;
		Cursor c = db.rawQuery(sql, args);
		return c;		
	}
	
	/**
	 * Moves the map with that rank one position up, swapping it with the map
	 * above through a temporary negative rank.
	 */
	public void moveMapUp(int rank) {
		// Rank 3 is swapped in three updates: 3 to -3, 2 to 3, then -3 to 2, so the two rows never
		// hold the same rank at once. If no map has rank-1, the second update matches nothing and
		// the map still ends at rank-1.
		if (rank != 1) { // the top map cannot move up
			String sql = "UPDATE map set rank = ? WHERE rank = ?";
			String[] args = new String[]{String.format("%d", -rank), String.format("%d", rank)};
			db.execSQL(sql, args);
			args[0] = String.format("%d", rank);
			args[1] = String.format("%d", rank - 1);
			db.execSQL(sql, args);
			args[0] = String.format("%d", rank - 1);
			args[1] = String.format("%d", -rank);
			db.execSQL(sql, args);
		}
		Log.v(this, "Changed map order...");
		Cursor c = getMaps();
		c.moveToFirst();
		while (c.isAfterLast() == false) {
			String name = c.getString(c.getColumnIndexOrThrow("map_name"));
			int id = c.getInt(c.getColumnIndexOrThrow("id_map"));
			int r = c.getInt(c.getColumnIndexOrThrow("rank"));
			int active = c.getInt(c.getColumnIndexOrThrow("active"));
			Log.v(this, "  -> Maps id %2d %-25s #%d %b", id, name, r, active == 1);
			c.moveToNext();
		}
	}

	/**
	 * Moving a map down is moving the map below it up. Nothing happens at or past the highest
	 * rank, and on an empty table max stays 1.
	 */
	public void moveMapDown(int rank) {
		int max = 1;
    	String sql = "SELECT MAX(rank) as max_rank FROM map";
    	Cursor c = db.rawQuery(sql, null);
    	c.moveToFirst();
    	if (c.getCount() == 1 && !c.isNull(c.getColumnIndexOrThrow("max_rank"))) {
    		max = c.getInt(c.getColumnIndexOrThrow("max_rank"));
    	}
    	if (rank < max) {
    		moveMapUp(rank + 1);
    	}
	}
		
	/**
	 * Selects docs never downloaded, or downloaded before the threshold, that have fewer than
	 * MAX_DOWNLOAD_ERRORS errors and whose doc_type equals one of the DocType strings. There are
	 * two fixed arguments plus one per DocType.
	 */
	public Cursor getChartsToDownload(long lastAiracCycle) {
		String sql =  SELECT_DOCS_BASE + " FROM doc WHERE" +
				" (download_date IS NULL OR download_date < ?)" +
				" AND (error_count < ?)" +
				" AND (";
		String[] args = new String[DocType.values().length + 2];
		// The threshold is lastAiracCycle divided by 1000 and cut to int, for example 1234567
		// gives "1234". A quotient past int range wraps when cast.
		args[0] = Integer.toString((int)(lastAiracCycle / 1000));
		args[1] = Integer.toString(MAX_DOWNLOAD_ERRORS);
		int i = 2;
		for (DocType d : DocType.values()) {
			args[i] = d.asString();
			// OR is written only before the second and later terms, giving "doc_type = ? OR
			// doc_type = ?".
			if (i > 2) {
				sql = sql + " OR ";
			}
			sql = sql + "doc_type = ?";
			i++;
		}
		sql = sql + ")";
		return db.rawQuery(sql, args);
	}
	
	/**
	 * Select all docs belonging to the requested airport.
	 * 
	 * @param airport 
	 * @param onlyValid if true, only docs without download errors are returned
	 * @return
	 */
	public Cursor getDocumentsForAirport(String airport, boolean onlyValid) {
		// The airport is matched exactly on the name column. onlyValid gives error_count < 1,
		// meaning no errors; otherwise the limit is 999.
		String sql =  SELECT_DOCS_BASE + " FROM doc WHERE" +
				" (name = ?)" +
				" AND (error_count < ?)";
		String[] args = new String[2];
		args[0] = airport;
		args[1] = onlyValid ? "1" : "999";
		return db.rawQuery(sql, args);
	}
	
	/**
	 * Reset downloaded stated, so charts will be redownloaded.
	 * 
	 */
	public void resetDocsDownloadedStated(String docType) {
		// A null type becomes "%", which resets every doc with a non-NULL doc_type. Because of
		// LIKE, any wildcards in docType also apply.
		String sql = "UPDATE doc SET download_date = NULL, download_result = 0" +
				" WHERE doc_type LIKE ?";
		String[] args = new String[1];
		if (docType == null) {
			args[0] = "%";
		} else {
			args[0] = docType;
		}
		db.execSQL(sql,args);
	}
	
	/**
	 * Flag all points, frequencies and runways that are not user generated
	 * (source != USER) for delete. deleteDeletedAipData() removes them.
	 * 
	 */
	public void markAipDataForDelete() {
		// "source IS NULL" is needed because "!=" never matches NULL. Flagged rows stay visible to
		// the queries here until deleteDeletedAipData runs, since none of them filter on deleted.
		String args[] = {DataHelper.DS_USER};
		String sql = "UPDATE point SET deleted = 1 WHERE (source != ? OR source IS NULL)";
		db.execSQL(sql, args);
		sql = "UPDATE frequency SET deleted = 1 WHERE (source != ? OR source IS NULL)";
		db.execSQL(sql, args);
		sql = "UPDATE runway SET deleted = 1 WHERE (source != ? OR source IS NULL)";
		db.execSQL(sql, args);
	}

	/**
	 * Removes all data flagged for delete (in markAipDataForDelete).
	 * 
	 */
	public void deleteDeletedAipData() {
		// The flag is bound as the string "1", and the three delete counts are only logged.
		long rPts, rwPts, fPts;
		String args[] = {"1"};
		rPts = db.delete("point", "deleted = ?", args);
		rwPts = db.delete("runway", "deleted = ?", args);
		fPts = db.delete("frequency", "deleted = ?", args);
		Log.i(this, "AIP data post import clean up, deleted %d points, %d runways, %d frequencies....", 
				rPts, rwPts, fPts);
	}
	
	/**
	 * Returns nothing and reports failure by throwing. Only plane records are checked: call_sign
	 * must be non-empty, and the speeds, rates and avg_fuel_flow must be positive integers. A
	 * value that getAsInteger cannot convert reads as null and fails.
	 */
	public void isRecordValid(String table, ContentValues values) throws InvalidRecordException {
		if (table.equals("plane")) {
			// call sign not null
			if (!values.containsKey("call_sign") || values.getAsString("call_sign") == null || values.getAsString("call_sign").length() <= 0) {
				InvalidRecordException e = new InvalidRecordException(context.getString(R.string.plane_call_sign_not_valid));
				e.fillInStackTrace();
				throw e;				
			}
			// perf values > zero
			if (!values.containsKey("cruise_speed") || values.getAsInteger("cruise_speed") == null || values.getAsInteger("cruise_speed").intValue() <= 0 ||
					!values.containsKey("climb_speed") || values.getAsInteger("climb_speed") == null || values.getAsInteger("climb_speed").intValue() <= 0 ||
					!values.containsKey("descent_speed") || values.getAsInteger("descent_speed") == null || values.getAsInteger("descent_speed").intValue() <= 0 ||
					!values.containsKey("climb_rate") || values.getAsInteger("climb_rate") == null || values.getAsInteger("climb_rate").intValue() <= 0 ||
					!values.containsKey("descent_rate") || values.getAsInteger("descent_rate") == null || values.getAsInteger("descent_rate").intValue() <= 0 || 
					!values.containsKey("avg_fuel_flow") || values.getAsInteger("avg_fuel_flow") == null || values.getAsInteger("avg_fuel_flow").intValue() <= 0) {
				InvalidRecordException e = new InvalidRecordException(context.getString(R.string.plane_perf_not_valid));
				e.fillInStackTrace();
				throw e;				
			}
		}
	}
}
