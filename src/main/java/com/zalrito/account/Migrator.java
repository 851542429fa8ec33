/*
 * Copies planes from the local database, and navigations from serialized files, into the Cognito
 * datasets through AccountManager's save methods. The singleton is created eagerly and holds no
 * state, so the two methods can be called in any order.
 */
package com.zalrito.account;

import com.zalrito.FAApplication;
import com.zalrito.db.DataHelper;
import com.zalrito.exceptions.CannotAccessFileException;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Plane;
import com.zalrito.utils.FileUtils;
import com.ixvovo.commons.application.CrashHandler;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.List;

/**
 * Does one time migration of datasets (planes and navigations)
 */
public class Migrator {

	private static Migrator instance = new Migrator();


	public static Migrator getInstance() {
		return instance;
	}

	private Migrator() {}

	/**
	 * Takes planes from sqlite and saves to cloud dataset
	 */
	public boolean migratePlanes() {

		DataHelper dataHelper = FAApplication.getSharedDatabase();
		AccountManager am = AccountManager.getInstance();

		List<Plane> planes = dataHelper.getPlanes("%");
		if (planes != null) {

			for (Plane plane : planes) {

				Log.v(this, "Migrating plane %s", plane.toString());
				am.savePlane(plane);

			}

		}

		// Always true: a null plane list and failed plane saves leave the result unchanged.
		return true;

	}

	/**
	 * From fpn files saves to cloud dataset
	 */
	public boolean migrateNavigations() {

		boolean success = false;
		AccountManager am = AccountManager.getInstance();

		try {

			// Only files with the "fpn" extension in the app's flightplans directory are read. A
			// CannotAccessFileException here ends the method with false before any file is read.
			File fpnDirectory = FileUtils.getWritableAppDir(FAApplication.getSharedContext(), "flightplans");
			String[] fpExtension = {"fpn"};
			com.ixvovo.commons.files.FileUtils.ExtensionFilter filter = new com.ixvovo.commons.files.FileUtils.ExtensionFilter(fpExtension, false);

			ObjectInputStream is;
			File[] files =  fpnDirectory.listFiles(filter);
			IOException readFailure = null;
			ClassNotFoundException classFailure = null;
			// Every file is tried even after a failure, because only the first IOException and the
			// first ClassNotFoundException are kept. For example, with three files where the
			// second is corrupt, the first and third are still saved and the method then returns
			// false.
			for (File flightPlanFile : files) {

				try {
					FileInputStream fis = new FileInputStream(flightPlanFile);
					is = new ObjectInputStream(fis);
					// An unreadable file is skipped, and its stream stays open
					// because close is skipped.
					Navigation navigation = (Navigation) is.readObject();

					Log.v(this, "Migrating navigation %s", navigation.getName());
					am.saveNavigation(navigation);
					is.close();
				} catch (IOException e) {
					if (readFailure == null) readFailure = e;
				} catch (ClassNotFoundException e) {
					if (classFailure == null) classFailure = e;
				}

			}
			// The read failure is rethrown before the class failure, so when both occurred only
			// the IOException is logged and reported. Its concrete subtype decides which catch
			// block below runs.
			if (readFailure != null) throw readFailure;
			if (classFailure != null) throw classFailure;

			success = true;


		} catch (CannotAccessFileException e) {

			String msg = "Could not access FlightPlan directory... Things will get messy";
			Log.e(this, e, msg);
			CrashHandler.sendHandledException("MIGRATION", msg, e);

		} catch (FileNotFoundException e) {

			String msg = "Could not migrate navigation... Things will get messy";
			Log.e(this, e, msg);
			CrashHandler.sendHandledException("MIGRATION", msg, e);

		} catch (OptionalDataException e) {

			String msg = "Could not migrate navigation... Things will get messy";
			Log.e(this, e, msg);
			CrashHandler.sendHandledException("MIGRATION", msg, e);

		} catch (StreamCorruptedException e) {

			String msg = "Could not migrate navigation... Things will get messy";
			Log.e(this, e, msg);
			CrashHandler.sendHandledException("MIGRATION", msg, e);

		} catch (IOException e) {

			String msg = "Could not migrate navigation... Things will get messy";
			Log.e(this, e, msg);
			CrashHandler.sendHandledException("MIGRATION", msg, e);

		} catch (ClassNotFoundException e) {

			String msg = "Could not migrate navigation... Things will get messy";
			Log.e(this, e, msg);
			CrashHandler.sendHandledException("MIGRATION", msg, e);

		}

		// True only when every file was read and handed to saveNavigation without an exception;
		// the boolean that saveNavigation returns is not checked.
		return success;

	}




}
