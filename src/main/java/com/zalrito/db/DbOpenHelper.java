/*
 * Creates and migrates the app's SQLite database, which holds points, planes, maps, documents,
 * runways, frequencies, airspaces and weight-and-balance data. onCreate builds the original point
 * table and then runs every upgradeToVn step in order, so a fresh install ends at the same schema
 * as an upgraded one. onUpgrade runs only the steps above the stored version. The steps depend on
 * one another: v4 alters the map table made in v3, and v12 references the plane table made in v2,
 * so their order must be kept. onOpen turns on foreign key enforcement, and deleteDB removes the
 * database file.
 */
package com.zalrito.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrito.map.sources.MapTileType;
import com.ixvovo.commons.log.Log;

/**
 * SQLiteOpenHelper calls onCreate when no database file exists and onUpgrade when the stored
 * version is below DB_VER; onOpen runs after either.
 */
public class DbOpenHelper extends SQLiteOpenHelper {
 
 
  private static final String DB_NAME = "navdata.db";
  /**
   * Must match the highest upgradeToVn step. Adding a step means raising this, appending the call
   * to onCreate's chain and adding a guarded block in onUpgrade; otherwise fresh and upgraded
   * databases end with different schemas.
   */
  private static final int DB_VER = 15;
  Context context;


  
  public DbOpenHelper(Context context) {
    super(context, DB_NAME, null, DB_VER);
    this.context = context;
 

    // Calling getReadableDatabase here opens the file right away, so onCreate or onUpgrade runs
    // during construction, on the constructing thread.
    Log.v(this, "Created/obtained db version=%d.", getReadableDatabase().getVersion());
  }
  
  
  @Override
  public void onOpen(SQLiteDatabase db) {
    super.onOpen(db);
    // SQLite keeps foreign key enforcement per connection and off by default, so it has to be set
    // on every open. Without it, the ON DELETE CASCADE references in weight_station and cg_limit
    // would not remove rows when their plane is deleted.
    if (!db.isReadOnly()) {
      // Enable foreign key constraints
      db.execSQL("PRAGMA foreign_keys=ON;");
    }
  }
  

  @Override
  public void onCreate(SQLiteDatabase db) {
    
    // The unique key (country_code, type, name) uses ON CONFLICT REPLACE. Inserting a second point
    // with the same triple deletes the old row and inserts the new one, which receives a fresh,
    // higher id_point through AUTOINCREMENT. Any stored reference to the old id no longer matches.
    String sql = "CREATE TABLE point (id_point INTEGER CONSTRAINT pk_point PRIMARY KEY ON CONFLICT ABORT AUTOINCREMENT,"                    			
                + "country_code TEXT NOT NULL ON CONFLICT ABORT,"
                + "name TEXT  NOT NULL ON CONFLICT ABORT,"
                + "description TEXT,"
                + "type TEXT DEFAULT \"US\"," // eg. "US", "PA.AD"...
                + "lat REAL NOT NULL ON CONFLICT ABORT,"
                + "lon REAL NOT NULL ON CONFLICT ABORT,"
                + "elevation NUMERIC,"
                + "population NUMERIC,"
                + "CONSTRAINT point_ck UNIQUE "
                + "(country_code, type, name) ON CONFLICT REPLACE"
                + ");\n";                
    db.execSQL(sql);                
                                                                 
    sql = "CREATE INDEX point_name ON point "
		  + "(name);\n";                          
    db.execSQL(sql);
                 
    sql = "CREATE INDEX point_desc ON point "
		  + "(description);\n";                          
    db.execSQL(sql);

    // This composite index serves queries that filter by type and then name. Queries on name alone
    // use point_name.
    sql = "CREATE INDEX point_type_name ON point "
		  + "(type, name);\n";                          
    db.execSQL(sql);

    // A fresh database replays the full upgrade chain after the base point table exists, so every
    // later step sees the tables it expects.
    upgradeToV2(db);

    upgradeToV3(db);

    upgradeToV4(db);
    
    upgradeToV5(db);
    
    upgradeToV6(db);
    
    upgradeToV7(db);
    
    upgradeToV8(db);
    
    upgradeToV9(db);
    
    upgradeToV10(db);
    
    upgradeToV11(db);
    
    upgradeToV12(db);
    
    upgradeToV13(db);
    
    upgradeToV14(db);
    
    upgradeToV15(db);
   
    Log.i(this, "Created database \"%s\", ver. %d.", DB_NAME, DB_VER);
  }

  
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Each block below tests oldVersion < n, so the steps run in ascending order from the first
    // missing version. For example, with oldVersion=7 and newVersion=15, steps 8 through 15 run
    // and steps 2 through 7 are skipped. Blocks 12 to 15 also require newVersion to be at least n.
    Log.w(this, "Upgrading DB %s (%d->%d)", DB_NAME, oldVersion, newVersion);
         
    
    if (oldVersion < 2) {
      Log.i(this, "Upgrading DB %s from v1 to v2", DB_NAME);
      upgradeToV2(db);
    }
    
    if (oldVersion < 3) {
      Log.i(this, "Upgrading DB %s from v2 to v3", DB_NAME);
      upgradeToV3(db);
    }

    if (oldVersion < 4) {
      Log.i(this, "Upgrading DB %s from v3 to v4", DB_NAME);
      upgradeToV4(db);
    }
    
    if (oldVersion < 5) {
      Log.i(this, "Upgrading DB %s from v4 to v5", DB_NAME);
      upgradeToV5(db);
    }
 
    
    if (oldVersion < 6) {
      Log.i(this, "Upgrading DB %s from v5 to v6", DB_NAME);
      upgradeToV6(db);
    }
    
    if (oldVersion < 7) {
      Log.i(this, "Upgrading DB %s from v6 to v7", DB_NAME);
      upgradeToV7(db);
    }
    
    
    if (oldVersion < 8) {
      Log.i(this, "Upgrading DB %s from v7 to v8", DB_NAME);
      upgradeToV8(db);
    }
    
    
    if (oldVersion < 9) {
      Log.i(this, "Upgrading DB %s from v8 to v9", DB_NAME);
      upgradeToV9(db);
    }
    
    
    if (oldVersion < 10) {
      Log.i(this, "Upgrading DB %s from v9 to v10", DB_NAME);
      upgradeToV10(db);
    }
    
    if (oldVersion < 11) {
      Log.i(this, "Upgrading DB %s from v10 to v11", DB_NAME);
      upgradeToV11(db);
    }
    
    if (oldVersion < 12 && newVersion >= 12) {
      Log.i(this, "Upgrading DB %s from v11 to v12", DB_NAME);
      upgradeToV12(db);
    }
    
    if (oldVersion < 13 && newVersion >= 13) {
      Log.i(this, "Upgrading DB %s from v12 to v13", DB_NAME);
      upgradeToV13(db);
    }
    
    if (oldVersion < 14 && newVersion >= 14) {
      Log.i(this, "Upgrading DB %s from v13 to v14", DB_NAME);
      upgradeToV14(db);
    }
    
    if (oldVersion < 15 && newVersion >= 15) {
      Log.i(this, "Upgrading DB %s from v14 to v15", DB_NAME);
      upgradeToV15(db);
    }
    
    
   }

  
  /**
   * Static, so it can be called without an open helper. Context.deleteDatabase returns false when
   * the file cannot be removed or is absent; that case is only logged, and nothing is thrown.
   */
  public static void deleteDB(Context context) {
    Log.w(null, "DbOpenHelper: Deleting DB %s ", DB_NAME);
    
    if (context.deleteDatabase(DB_NAME)) {
      Log.d(null, "DbOpenHelper: Database deleted.");
    } else {
      Log.e(null, "DbOpenHelper: Could not delete database.");
    }
  }  
 
  
  private void upgradeToV2(SQLiteDatabase db) {
    // call_sign is unique with ON CONFLICT REPLACE. Saving a plane under an existing call sign
    // replaces that row, and the new row gets a new id_plane. Unset performance columns take the
    // listed defaults.
    String sql = "CREATE TABLE plane (id_plane INTEGER CONSTRAINT pk_plane PRIMARY KEY ON CONFLICT ABORT AUTOINCREMENT,"
                    + "call_sign TEXT NOT NULL CONSTRAINT ck_plane UNIQUE ON CONFLICT REPLACE,"
                    + "cruise_speed NUMERIC DEFAULT 120.0,"                     // fudge it!
                    + "climb_speed NUMERIC DEFAULT 80.0,"                        // fudge it!
                    + "descent_speed NUMERIC DEFAULT 140.0,"                     // fudge it!
                    + "climb_rate NUMERIC DEFAULT 500.0,"                        // fudge it!
                    + "descent_rate NUMERIC DEFAULT 500.0"                        // fudge it!
                    + ");";
    
    db.execSQL(sql);
  }
  
  
  private void upgradeToV3(SQLiteDatabase db) {
    // map_folder is the unique key with REPLACE, so registering the same folder again overwrites
    // the earlier entry. rank, active and deleted are integer flags that default to 0, 1 and 0.
    String sql = "CREATE TABLE map (id_map INTEGER CONSTRAINT pk_plane PRIMARY KEY ON CONFLICT ABORT AUTOINCREMENT, "
               + "map_name TEXT NOT NULL, "
               + "map_folder TEXT NOT NULL CONSTRAINT ck_map_folder UNIQUE ON CONFLICT REPLACE, "
               + "extension TEXT NOT NULL, "
               + "min_zoom INTEGER NOT NULL, "
               + "max_zoom INTEGER NOT NULL, "
               + "rank INTEGER DEFAULT 0, "
               + "active INTEGER DEFAULT 1, "
               + "deleted INTEGER DEFAULT 0); ";
    
    db.execSQL(sql);
  }
  
  
  private void upgradeToV4(SQLiteDatabase db) {
    // SQLite's ALTER TABLE adds one column per statement. Existing rows read the DEFAULT value, so
    // old maps get google_tiles=0 and overlay=0.
    String sql = "ALTER TABLE map ADD COLUMN google_tiles INTEGER DEFAULT 0;"; 
    db.execSQL(sql);
                       
    sql = "ALTER TABLE map ADD COLUMN overlay INTEGER DEFAULT 0;"; 
    db.execSQL(sql);
    
  }

  
  private void upgradeToV5(SQLiteDatabase db) {
    // download_request_date is NOT NULL with no default, so every insert must supply it. Rows are
    // unique on (country_code, doc_type, name), and a duplicate replaces the earlier row.
    String sql = "CREATE TABLE doc (id_doc INTEGER CONSTRAINT pk_docs PRIMARY KEY ON CONFLICT ABORT AUTOINCREMENT, "
      + "country_code TEXT NOT NULL ON CONFLICT ABORT,"
      + "name TEXT  NOT NULL ON CONFLICT ABORT,"
      + "type TEXT DEFAULT \"AF.AD\"," // eg. "US", "PA.AD"...
      + "doc_type TEXT DEFAULT \"CHART_VAC\","
      + "download_request_source TEXT DEFAULT \"AUTO\", " 
      + "download_request_date INTEGER NOT NULL, "
      + "download_date INTEGER, "
      + "download_result INTEGER, "
      + "CONSTRAINT doc_ck UNIQUE "
      + "(country_code, doc_type, name) ON CONFLICT REPLACE"
      + ");\n";                
db.execSQL(sql);                
    
  }
  
  
  private void upgradeToV6(SQLiteDatabase db) {
    // The fir table exists only between versions 6 and 8, because upgradeToV8 drops it. A fresh
    // install also creates it and then drops it while replaying the chain.
    String sql = "CREATE TABLE fir (id_fir INTEGER CONSTRAINT pk_fir PRIMARY KEY ON CONFLICT ABORT AUTOINCREMENT, "
        + "code_fir TEXT NOT NULL ON CONFLICT ABORT,"
        + "name TEXT  NOT NULL ON CONFLICT ABORT,"
        + "subscribed INTEGER, "
        + "download_date INTEGER, "
        + "download_result INTEGER, "
        + "CONSTRAINT fir_ck UNIQUE "
        + "(code_fir) ON CONFLICT REPLACE"
        + ");\n";                
      db.execSQL(sql);
   
    

  }
 
  
  private void upgradeToV7(SQLiteDatabase db) {
    // Existing document rows start with error_count 0. upgradeToV15 later rebuilds doc with this
    // column included.
    String sql = "ALTER TABLE doc ADD COLUMN error_count INTEGER DEFAULT 0 ;\n";
    db.execSQL(sql);
  }
  
  
private void upgradeToV8(SQLiteDatabase db) {
    String sql;
    
   // Existing points receive deleted=0, frequency_khz=0.0 and icao_aiport=0, while region_code and
   // source stay null.
   sql = "ALTER TABLE point ADD COLUMN deleted INTEGER DEFAULT 0; \n";
   db.execSQL(sql);

   sql = "ALTER TABLE point ADD COLUMN region_code TEXT; \n";
   db.execSQL(sql);

   sql = "ALTER TABLE point ADD COLUMN frequency_khz NUMERIC DEFAULT 0.0;\n";
   db.execSQL(sql);
 
   sql = "ALTER TABLE point ADD COLUMN icao_aiport INTEGER DEFAULT 0;\n";
   db.execSQL(sql);

   sql = "ALTER TABLE point ADD COLUMN source TEXT;\n";
   db.execSQL(sql);
   
   // frequency is tied to airports only by the airport_code value, not by a declared foreign key.
   // The frequency_fk index makes per-airport lookups fast. A second row with the same
   // airport_code and frequency_mhz replaces the first.
   sql = "CREATE TABLE frequency (id_frequency INTEGER CONSTRAINT pk_frequency PRIMARY KEY ON CONFLICT ABORT AUTOINCREMENT, "
      +   "source TEXT,"
      +   "airport_code TEXT NOT NULL ON CONFLICT ABORT,"
      +   "code_type TEXT NOT NULL ON CONFLICT ABORT,"
      +   "description TEXT," 
      +   "frequency_mhz NUMERIC NOT NULL ON CONFLICT ABORT,"
      +   "deleted INTEGER DEFAULT 0,"              
      +   "CONSTRAINT frequency_ck UNIQUE "
      +   "(airport_code, frequency_mhz) ON CONFLICT REPLACE"
      +   ");\n";                
   db.execSQL(sql);
   
   sql = "CREATE INDEX frequency_fk ON frequency "
       + "(airport_code);\n";
   db.execSQL(sql);
   
   // Each runway row carries one set of le_ columns and one set of he_ columns, and both idents
   // are mandatory. Uniqueness is (airport_code, le_ident) with REPLACE, so re-importing a runway
   // overwrites it.
   sql = "CREATE TABLE runway (id_runway INTEGER CONSTRAINT pk_frequency PRIMARY KEY ON CONFLICT ABORT AUTOINCREMENT, "
      +   "source TEXT,"
      +   "airport_code TEXT NOT NULL ON CONFLICT ABORT,"
      +   "length_ft NUMERIC DEFAULT 0, "
      +   "width_ft NUMERIC DEFAULT 0, " 
      +   "surface TEXT, " 
      +   "lighted INTEGER DEFAULT 0, " 
      +   "closed INTEGER DEFAULT 0, "         
      +   "le_ident  TEXT NOT NULL ON CONFLICT ABORT, "
      +   "le_latitude NUMERIC, "
      +   "le_longitude NUMERIC, "
      +   "le_elevation_ft NUMERIC, "
      +   "le_heading_degT NUMERIC, "
      +   "le_displaced_threshold_ft NUMERIC, "
      +   "le_toda NUMERIC, "
      +   "le_lda NUMERIC, "
      +   "le_asda NUMERIC, "
      +   "he_ident  TEXT NOT NULL ON CONFLICT ABORT, "
      +   "he_latitude NUMERIC, "
      +   "he_longitude NUMERIC, "
      +   "he_elevation_ft NUMERIC, "
      +   "he_heading_degT NUMERIC, "
      +   "he_displaced_threshold_ft NUMERIC, "
      +   "he_toda NUMERIC, "
      +   "he_lda NUMERIC, "
      +   "he_asda NUMERIC, "
      +   "deleted INTEGER DEFAULT 0,"      
      +   "CONSTRAINT runway_ck UNIQUE "
      +   "(airport_code, le_ident) ON CONFLICT REPLACE"
      +   ");\n";                
   db.execSQL(sql);

   sql = "CREATE INDEX runway_fk ON runway "
       + "(airport_code);\n";
   db.execSQL(sql);
   
   // IF EXISTS lets this statement succeed whatever state the fir table is in.
   sql = "DROP TABLE IF EXISTS fir;\n";
   db.execSQL(sql);

}

 
private void upgradeToV9(SQLiteDatabase db) {
  String sql = "ALTER TABLE map ADD COLUMN upscale INTEGER DEFAULT 0;"; 
  db.execSQL(sql);
}
  
  
private void upgradeToV10(SQLiteDatabase db) {
  String sql;
  
  // Unlike the earlier tables, the primary key here resolves conflicts with REPLACE. Inserting a
  // row with an existing id_airspace overwrites that airspace instead of failing. All altitude and
  // east/north/west/south bounds are NOT NULL and have no defaults.
  sql = "CREATE TABLE airspace (id_airspace INTEGER CONSTRAINT pk_airspace PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, "
     +    "source TEXT,"
     +    "country_code TEXT NOT NULL, "
     +    "name TEXT NOT NULL, "
     +    "category TEXT NOT NULL, "
     +    "alt_top_reference TEXT NOT NULL, "
     +    "alt_top_unit TEXT NOT NULL, "
     +    "alt_top INTEGER NOT NULL, "
     +    "alt_bottom_reference TEXT NOT NULL, "
     +    "alt_bottom_unit TEXT NOT NULL, "
     +    "alt_bottom INTEGER NOT NULL, "
     +    "east NUMERIC NOT NULL, "
     +    "north NUMERIC NOT NULL, "
     +    "west NUMERIC NOT NULL, "
     +    "south NUMERIC NOT NULL, "
     
     +    "deleted INTEGER DEFAULT 0);";
  
  db.execSQL(sql);
}
  

private void upgradeToV11(SQLiteDatabase db) {
  String sql;
  
  // Existing planes get null manufacturer and model. The unit, fuel_type and avg_fuel_flow columns
  // are filled from their defaults.
  sql = "ALTER TABLE plane ADD COLUMN manufacturer TEXT;\n";
  db.execSQL(sql);
 
  sql = "ALTER TABLE plane ADD COLUMN model TEXT;\n";
  db.execSQL(sql);

  sql = "ALTER TABLE plane ADD COLUMN speed_unit TEXT DEFAULT \"KT\";\n";
  db.execSQL(sql);
  
  sql = "ALTER TABLE plane ADD COLUMN vertical_speed_unit TEXT DEFAULT \"FT/MN\";\n";
  db.execSQL(sql);

  sql = "ALTER TABLE plane ADD COLUMN fuel_unit TEXT DEFAULT \"L\";\n";
  db.execSQL(sql);
  
  sql = "ALTER TABLE plane ADD COLUMN moment_unit TEXT DEFAULT \"KG.M\";\n";
  db.execSQL(sql);
 
  sql = "ALTER TABLE plane ADD COLUMN fuel_type TEXT DEFAULT \"AVGAS\";\n";
  db.execSQL(sql);
  
  sql = "ALTER TABLE plane ADD COLUMN avg_fuel_flow NUMERIC DEFAULT 35;\n";
  db.execSQL(sql);

}


private void upgradeToV12(SQLiteDatabase db) {
  String sql;
  
  // Rows belong to a plane through id_plane and are removed with it by the cascade, as long as
  // foreign keys are on. name, rank and arm have no defaults and must be supplied on insert.
  sql = "CREATE TABLE weight_station (id_weight_station INTEGER CONSTRAINT pk_airspace PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, "
     +    "id_plane INTEGER NOT NULL REFERENCES plane(id_plane) ON DELETE CASCADE, "
     +    "name TEXT NOT NULL, "
     +    "rank INTEGER NOT NULL, "
     +    "is_deletable INTEGER DEFAULT 0, " 
     +    "is_empty_weight INTEGER DEFAULT 0, "

     +    "empty_weight NUMERIC DEFAULT 0,"     
     +    "arm NUMERIC NOT NULL, "
     +    "load_type STRING DEFAULT 'OTHER', "
     +    "fuel_capacity NUMERIC DEFAULT 0, "
     +    "unusable_fuel NUMERIC DEFAULT 0, "
     
     +    "max_load NUMERIC DEFAULT 0"
     +    ");";
  
  db.execSQL(sql);

  
  
  // Each limit row belongs to one plane and is removed with it. rank and arm must be given, while
  // weight defaults to 0 and limit_categ to 'CAT_N'.
  sql = "CREATE TABLE cg_limit (id_cg_limit INTEGER CONSTRAINT pk_airspace PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, "
    +    "id_plane INTEGER NOT NULL REFERENCES plane(id_plane) ON DELETE CASCADE, "
    +    "limit_categ STRING DEFAULT 'CAT_N', "
    +    "rank INTEGER NOT NULL, "    
    +    "weight NUMERIC DEFAULT 0,"     
    +    "arm NUMERIC NOT NULL"
    +    ");";
 db.execSQL(sql);

  // Existing planes get 0 for both weight limits until the values are edited.
  sql = "ALTER TABLE plane ADD COLUMN max_takeoff_weight NUMERIC DEFAULT 0;\n";
  db.execSQL(sql);

  sql = "ALTER TABLE plane ADD COLUMN max_landing_weight NUMERIC DEFAULT 0;\n";
  db.execSQL(sql);

}


private void upgradeToV13(SQLiteDatabase db) {   
  String sql; 
  
  // The default is read from MapTileType.DEFAULT when this step runs and is stored in the schema.
  // Changing that constant later does not change the default of databases already upgraded. The
  // value sits inside single quotes, so it must not contain a quote.
  sql = "ALTER TABLE map ADD COLUMN tile_type TEXT DEFAULT '" + MapTileType.DEFAULT.asString() + "';";
  db.execSQL(sql);
  
  sql = "ALTER TABLE map ADD COLUMN description TEXT;";
  db.execSQL(sql);

  sql = "ALTER TABLE map ADD COLUMN group_name TEXT;";
  db.execSQL(sql);
  
  sql = "ALTER TABLE map ADD COLUMN author TEXT;";
  db.execSQL(sql);
  
  sql = "ALTER TABLE map ADD COLUMN author_email TEXT;";
  db.execSQL(sql);
  
  sql = "ALTER TABLE map ADD COLUMN author_website TEXT;";
  db.execSQL(sql);
  
  sql = "ALTER TABLE map ADD COLUMN source_name TEXT;";
  db.execSQL(sql);
  
  sql = "ALTER TABLE map ADD COLUMN source_url TEXT;";
  db.execSQL(sql);
  
  sql = "ALTER TABLE map ADD COLUMN directory_status TEXT;";
  db.execSQL(sql);
  
  // download_id, created, downloaded and fa_id default to -1, so existing and new maps read -1
  // rather than null until set.
  sql = "ALTER TABLE map ADD COLUMN download_id INTEGER DEFAULT -1;";
  db.execSQL(sql);
  
  sql = "ALTER TABLE map ADD COLUMN created INTEGER DEFAULT -1;";
  db.execSQL(sql);
  
  sql = "ALTER TABLE map ADD COLUMN downloaded INTEGER DEFAULT -1;";
  db.execSQL(sql);
  
  sql = "ALTER TABLE map ADD COLUMN fa_id INTEGER DEFAULT -1;";
  db.execSQL(sql);

}


private void upgradeToV14(SQLiteDatabase db) { 
  String sql;
  
  // Existing and new weight stations read -1.0 until a default_value is stored.
  sql = "ALTER TABLE weight_station ADD COLUMN default_value NUMERIC DEFAULT -1.0;";
  db.execSQL(sql);
}


private void upgradeToV15(SQLiteDatabase db) { 
  String sql;
  
  // No IF EXISTS here, so this relies on doc having been created in upgradeToV5. Every stored
  // document row is discarded rather than copied into the new table.
  sql = "DROP TABLE doc;";
  db.execSQL(sql);
  
  // The rebuilt table keeps error_count from v7 and adds the doc_ columns. The unique key now also
  // includes doc_name and doc_version. For example, the same country, doc_type and name with
  // doc_version 1 and 2 now give two rows, where before the second would have replaced the first.
  sql = "CREATE TABLE doc (id_doc INTEGER CONSTRAINT pk_docs PRIMARY KEY ON CONFLICT ABORT AUTOINCREMENT, "
    + "country_code TEXT NOT NULL ON CONFLICT ABORT,"
    + "name TEXT  NOT NULL ON CONFLICT ABORT,"
    + "type TEXT DEFAULT \"AF.AD\"," // eg. "US", "PA.AD"...
    + "doc_type TEXT DEFAULT \"CHART_VAC\","
    + "download_request_source TEXT DEFAULT \"AUTO\", " 
    + "download_request_date INTEGER NOT NULL, "
    + "download_date INTEGER, "
    + "download_result INTEGER, "
    + "error_count INTEGER DEFAULT 0, "
    + "doc_name TEXT, "
    + "doc_url TEXT, "
    + "doc_filename TEXT, "
    + "doc_version INTEGER DEFAULT 0, "
    + "CONSTRAINT doc_ck UNIQUE "
    + "(country_code, doc_type, name, doc_name, doc_version) ON CONFLICT REPLACE"
    + ");\n";                
  db.execSQL(sql);
}

}
