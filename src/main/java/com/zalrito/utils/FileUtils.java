/*
 * Builds and locates the app's folder tree on external storage, extending a shared library helper
 * class. initDirectoryStructure calls getWritableAppDir for each listed subfolder; that method
 * checks the storage state, picks the root (the external storage directory, or a directory path
 * stored in shared preferences when that string is non-empty), then creates the app folder and the
 * subfolder through createWritableDir. It then deletes readable files from the temp folder and
 * places a .nomedia marker in the app folder, whose path comes from getAppDirPath. Failures
 * surface as CannotAccessFileException with a localized message.
 */
package com.zalrito.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Environment;

import com.zalrito.R;
import com.zalrito.exceptions.CannotAccessFileException;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.io.IOException;

public abstract class FileUtils extends com.ixvovo.commons.files.FileUtils {
        
    /**
     * Name of the app folder created directly under the chosen storage root; every path built here
     * goes through it.
     */
    public static final String FA_DIR = "flightassistant";
    public static final String MAPS_SUBDIR = "maps";
    public static final String PRIVATE_MAPS_SUBDIR = ".map_store";
    public static final String TRACKS_SUBDIR = "tracks";
    public static final String FPN_SUBDIR = "flightplans";
    public static final String AIRSPACES_SUBDIR = "airspaces";
    public static final String DOCS_SUBDIR = "documents";
    public static final String USER_DOCS_SUBDIR = "user_documents";
    public static final String TEMP_SUBDIR = "temp";
    
    
    
    public static final String FP_EXT = "fpn";
    public static final String FP_EXT_CAPS = FP_EXT.toUpperCase();
    public static final String PLANE_EXT = "faplane";
    public static final String FP_EXPORT_EXT = "fafpln";
    
    /**
     * Marker file placed in the app folder so media scanners skip its contents.
     */
    public static final String NO_MEDIA_SCAN = ".nomedia";
    
    /**
     * Subfolders created by initDirectoryStructure in this order; an exception on one stops the
     * rest.
     */
    private static final String[] SUB_DIRS = {MAPS_SUBDIR, TRACKS_SUBDIR, FPN_SUBDIR, DOCS_SUBDIR, USER_DOCS_SUBDIR, TEMP_SUBDIR};
    
    public static void initDirectoryStructure(Context context) throws CannotAccessFileException {
        // create dirs if needed.
        for (String dirName : SUB_DIRS) {
            // Called only for its side effect of creating the folder, or throwing if it cannot be
            // created or written.
            getWritableAppDir(context, dirName);
        }
        // cleanup temp dir:
        File temp = getWritableAppDir(context, TEMP_SUBDIR);
        // Only readable regular files are removed; subfolders of temp and their contents stay.
        for (File f : temp.listFiles()) {
            if (f.isFile() && f.canRead()) {
                f.delete();
            }
        }
        // NO_MEDIA_SCAN: create the file if not already there
        String noScanPath = getAppDirPath(context, "");
        // With an empty name getAppDirPath returns the app folder path ending in a slash, e.g.
        // root /sdcard gives /sdcard/flightassistant/, so appending the marker gives
        // /sdcard/flightassistant/.nomedia.
        noScanPath += NO_MEDIA_SCAN;
        File noScanFile = new File(noScanPath);
        if (!noScanFile.exists()) {
            // we can create the file.
            try {
                noScanFile.createNewFile();
                Log.i(null, "%s : creating NO_MEDIA_SCAN file (%s).", FileUtils.class.getSimpleName(), noScanPath);
            } catch (IOException e) {
                e.printStackTrace();
                CannotAccessFileException exc = new CannotAccessFileException(String.format(context.getString(R.string.cannot_create_file), noScanPath));
                throw exc;
            }
        } else {
            Log.v(null, "%s : NO_MEDIA_SCAN file already exists (%s).", FileUtils.class.getSimpleName(), noScanPath);
        }
        
    }
    
    /**
     * Returns parent/dirName as an existing, writable directory, creating it with a single mkdir
     * when absent. The parent must already be a writable directory, since intermediate folders are
     * not created. An existing entry with that name that is not a directory, or is not writable,
     * throws.
     */
    public static File createWritableDir(Context context, File parent, String dirName) throws CannotAccessFileException {
        if (!parent.isDirectory() || !parent.canWrite()) {
            CannotAccessFileException exc = new CannotAccessFileException(String.format(context.getString(R.string.cannot_write_to_dir), parent.getAbsolutePath()));
            throw exc;
        }
        File result = new File(parent, dirName);
        if (!result.exists()) {
            // create it:
            if (result.mkdir()) {
                // ok.
            } else {
                // error
                CannotAccessFileException exc = new CannotAccessFileException(String.format(context.getString(R.string.cannot_create_dir), parent.getAbsolutePath()));
                throw exc;
            }
        } else {
            // already exists, but is it a writable dir?
            if (result.isDirectory() && result.canWrite()) {
                // ok, it is !
            } else {
                // error, cannot write to result: can be it's not a dir or it is not writable.
                CannotAccessFileException exc = new CannotAccessFileException(String.format(context.getString(R.string.cannot_write_to_dir), parent.getAbsolutePath()));
                throw exc;
            }
        }
        return result;
    }
    
    /**
     * Resolves root/flightassistant/dirName, creating both levels as needed, but only when
     * external storage is mounted read-write; other states are logged and thrown. Example: with no
     * stored root and root /sdcard, tracks gives /sdcard/flightassistant/tracks.
     */
    public static File getWritableAppDir(Context context, String dirName) throws CannotAccessFileException {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // everything ok for reading AND writing
            SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.prefs_filename), Context.MODE_PRIVATE);
            File extDir = Environment.getExternalStorageDirectory();
            
            // Check if there is an external dir set in SharedPreferences:
            if (settings.getString(context.getString(R.string.pref_key_spoofed_external_directory), "").length() > 0) {
                extDir = new File(settings.getString(context.getString(R.string.pref_key_spoofed_external_directory), ""));
            }
            
            File result = createWritableDir(context, extDir, FA_DIR);
            return createWritableDir(context, result, dirName);
        } else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            Log.e(null, "%s : external storage mounted in read only mode.", FileUtils.class.getSimpleName());
            CannotAccessFileException exc = new CannotAccessFileException(context.getString(R.string.ext_storage_read_only));
            throw exc;
        } else {
            Log.e(null, "%s : external storage not mounted.", FileUtils.class.getSimpleName());
            CannotAccessFileException exc = new CannotAccessFileException(context.getString(R.string.ext_storage_not_mounted));
            throw exc;
        }
    }
    
    /**
     * Uses the app's internal storage through Context.getDir, independent of external storage and
     * the stored root.
     */
    public static File getPrivateWritableDir(Context context, String dirName) {
        return new ContextWrapper(context).getDir(dirName, Context.MODE_PRIVATE);
    }
    
    /**
     * Builds a path string only: nothing is created, and the storage state is not checked.
     */
    public static String getAppDirPath(Context context, String dirName) {
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.prefs_filename), Context.MODE_PRIVATE);
        File extDir = Environment.getExternalStorageDirectory();
        
        // Check if there is an external dir set in SharedPreferences:
        if (settings.getString(context.getString(R.string.pref_key_spoofed_external_directory), "").length() > 0) {
            extDir = new File(settings.getString(context.getString(R.string.pref_key_spoofed_external_directory), ""));
        }
        
        String result = settings.getString(context.getString(R.string.pref_key_maps_directory), "");
        // The stored maps directory is returned as-is only when the caller asks for MAPS_SUBDIR
        // and that value is non-empty; otherwise the path is built under the app folder. Example:
        // a stored /mnt/maps is returned for maps, while tracks gives root/flightassistant/tracks.
        if (result.length() <= 0 || !MAPS_SUBDIR.equals(dirName)) {
            if (dirName != null) {
                result = extDir.getAbsolutePath() + "/" + FA_DIR + "/" + dirName;
            } else {
                result = extDir.getAbsolutePath() + "/" + FA_DIR;
            }
        }
        return result;
    }

    
}
