/*
 * Shows the user's waypoints in a list tab and a map tab, and handles menu actions on them: import
 * through a dialog fragment, export to a tab-separated text file, and deletion of one or all
 * points after a confirmation dialog. Deletions and import results end in refreshPoints, which
 * asks each attached list or map fragment to reload. Import results arrive as a local broadcast
 * whose action is the DbPointLoader class name. The receiver is registered in onCreate and
 * unregistered in onDestroy. Deleting one point takes two steps: deletePoint stores it in
 * selectedWpt, and the dialog's action later runs doDeletePoint.
 */
package com.zalrito;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zalrito.db.DataHelper;
import com.zalrito.db.DbPointLoader;
import com.zalrito.exceptions.CannotAccessFileException;
import com.zalrito.fragments.EditDbPointFragment;
import com.zalrito.fragments.ImportPointsFragment;
import com.zalrito.fragments.UserWaypointMapFragmnt;
import com.zalrito.fragments.UserWaypointsListFrgmnt;
import com.zalrito.navigation.Waypoint;
import com.zalrito.utils.FileUtils;
import com.ixvovo.commons.activity.IBSTabActivity;
import com.ixvovo.commons.dialogs.ActionDialogBuilder;
import com.ixvovo.commons.dialogs.SimpleMessageDialog;
import com.ixvovo.commons.log.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class UserWaypointsActivity extends IBSTabActivity
{
	/**
	 * exportPoints appends a yyyyMMdd-HHmmss timestamp and ".txt" to this base name, so each
	 * export normally goes to a new file.
	 */
	private static String EXPORT_FILE_BASENAME = "user_waypoints";
	/**
	 * Point waiting for delete confirmation. deletePoint sets it and doDeletePoint reads it;
	 * doDeletePoint does nothing while it is null.
	 */
	private Waypoint selectedWpt = null;
	
	@Override
	public void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);
		setContentView(R.layout.frame_layout);
		setFragmentContainerId(R.id.frame_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		addTab(getString(R.string.list_view), UserWaypointsListFrgmnt.class);
		addTab(getString(R.string.map_view), UserWaypointMapFragmnt.class);
		
		// The filter's action must equal the action the loader broadcasts, or import completion
		// and errors never reach this activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(srvBroadcastReceiver, new IntentFilter(DbPointLoader.class.getName()));
	}
	
	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(srvBroadcastReceiver);
		super.onDestroy();
	}
	
	/**
	 * Writes one record as a single line: fields are separated by tabs and the last one is
	 * followed by a newline, with null fields written as empty text. For example {"a", null, "c"}
	 * gives "a", tab, tab, "c", newline. Returns false on an IOException, which is logged, and
	 * part of the line may already be written by then. An empty array writes nothing and returns
	 * true.
	 */
	private boolean writeFieldsToWriter(Writer aWriter, String[] aData)
	{
		boolean ret = false;
		
		try
		{
			for(int i = 0; i < aData.length; i++)
			{
				String data = aData[i];
				if(data == null)
				{
					data = "";
				}
				aWriter.append(data);
				if(i < aData.length - 1)
				{
					//Not last field : append tab
					aWriter.append('\t');
				}
				else
				{
					//Last field : append line break
					aWriter.append('\n');
				}
			}
			
			ret = true;
		}
		catch(IOException aEx)
		{
			Log.e(this, "Got %s %s while writting to file... Aborting.", aEx.getClass().getSimpleName(), aEx.getMessage());
			aEx.printStackTrace();
		}
		
		return ret;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_points_static_menu, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	public void refreshPoints()
	{
		FragmentManager fragMgr = getSupportFragmentManager();
		// Copies the fragment list into an array before looping. A null entry fails both
		// instanceof tests and is skipped.
		Fragment fragments[] = new Fragment[fragMgr.getFragments().size()];
		fragMgr.getFragments().toArray(fragments);
		
		for(Fragment fragment : fragments)
		{
			if(fragment instanceof UserWaypointMapFragmnt)
			{
				((UserWaypointMapFragmnt)fragment).refreshPoints();
			}
			if(fragment instanceof UserWaypointsListFrgmnt)
			{
				((UserWaypointsListFrgmnt)fragment).refreshPoints();
			}
		}
	}
	
	public void deletePoint(Waypoint aPoint)
	{
		// Stored for doDeletePoint. The action button receives this activity and that method's
		// name as a string, so the string must stay equal to the method name.
		selectedWpt = aPoint;
		ActionDialogBuilder deleteDialogBuilder = new ActionDialogBuilder(this);
		deleteDialogBuilder.setIcon(R.drawable.icon)
							.setTitle(R.string.deleting_user_point)
							.setMessage(String.format(getString(R.string.sure_want_to_delete_point_pcs), aPoint.getName()))
							.setActionButton(R.string.delete, this, "doDeletePoint")
							.setDeclineButton(R.string.cancel);
		
		deleteDialogBuilder.create().show();
	}
	
	public void editPoint(Waypoint aPoint)
	{
		EditDbPointFragment editFrgmnt = new EditDbPointFragment();
		// The point is handed over after show(). show() commits the fragment transaction without
		// running it immediately.
		editFrgmnt.show(getSupportFragmentManager(), "edit_db_point");
		editFrgmnt.setEditedWaypoint(aPoint);
	}
	
	/**
	 * Handles deletion of an individual point.
	 */
	public void doDeletePoint()
	{
		if(selectedWpt != null)
		{
			DataHelper db = FAApplication.getSharedDatabase();
			// A point is identified by country, type and name together. Keys and values pair up by
			// position.
			String[] useKeys = {"country_code", "type", "name"};
			String[] keyValues = {selectedWpt.getCountry(), selectedWpt.getType(), selectedWpt.getName()};
			int nbDeleted = db.deleteRecordWithKeys("point", useKeys, keyValues);
			
			// A count other than one, whether zero or several duplicates, is only logged. The
			// views are refreshed either way.
			if(nbDeleted != 1)
			{
				Log.e(this, "Should have deleted one user waypoint (%s, %s, %s), but actually deleted %d... Going stealth.", selectedWpt.getCountry(), selectedWpt.getType(), selectedWpt.getName(), nbDeleted);
			}
			else
			{
				Log.d(this, "Deleted user waypoint (%s, %s, %s).", selectedWpt.getCountry(), selectedWpt.getType(), selectedWpt.getName());
			}
			refreshPoints();
		}
	}
	
	public void doDeleteAllPoints()
	{
		DataHelper db = FAApplication.getSharedDatabase();
		// Deletes every row of "point" whose "source" is "USER", and the toast reports how many
		// rows went.
		int nbDeleted = db.deleteRecordWithKey("point", "source", "USER");
		
		Toast.makeText(this, String.format(getString(R.string.deleted_pcd_user_waypoints), nbDeleted), Toast.LENGTH_LONG).show();
		refreshPoints();
	}
	
	/**
	 * Menu handler for "import points" selection
	 * @param aMenu
	 */
	public void importPoints(MenuItem aMenu)
	{
		Log.v(this, "Importing points...");
		ImportPointsFragment importPointsFrgmnt = new ImportPointsFragment();
		importPointsFrgmnt.show(getSupportFragmentManager(), "import_points");	
	}	
	
	/**
	 * Menu handler for "export points" selection
	 * @param aMenu
	 */
	public void exportPoints(MenuItem aMenu) throws IOException
	{
		try
		{
			// If the app directory cannot be accessed, the CannotAccessFileException is caught at
			// the end of this method and only logged, so no dialog is shown.
			File faDirectory = FileUtils.getWritableAppDir(this, "/");
			String fName = EXPORT_FILE_BASENAME + DateFormat.format("yyyyMMdd-HHmmss", System.currentTimeMillis()) + ".txt";
			File exportFile = new File(faDirectory, fName);
			
			Log.v(this, "Exporting points to %s...", exportFile.getAbsolutePath());
			
			// This array is written as the header line and fixes the column order of every
			// exported line.
			String requestedFields[] = {"country_code", "region_code", "name", "description", "type", "lat", "lon", "elevation", "icao_airport"};
			int columnsId[] = new int[requestedFields.length];
			Writer writer = null;
			int nbLinesWritten = 0;
			boolean aborted = false;
			
			try
			{
				writer = new BufferedWriter(new FileWriter(exportFile));
				
				// The header is written first. If it fails, aborted keeps the row loop from
				// running, and the dialog reports an error.
				aborted = !writeFieldsToWriter(writer, requestedFields);
				
				//Get each ID for each column number
				DataHelper db = FAApplication.getSharedDatabase();
				Cursor c = db.getPointsFromSource("USER", null, null, null);
				for(int i = 0; i < requestedFields.length; i++)
				{
					// getColumnIndexOrThrow throws if a requested column is missing from the
					// cursor. That exception leaves the method, but the finally block still closes
					// the writer.
					columnsId[i] = c.getColumnIndexOrThrow(requestedFields[i]);
				}
				if(c != null && c.getCount() > 0)
				{
					c.moveToFirst();
					
					// The loop stops at the first failed write. nbLinesWritten counts data lines
					// only, so a header plus three rows gives 3.
					while(!aborted && !c.isAfterLast())
					{
						String readData[] = new String[requestedFields.length];
						
						for(int i = 0; i < readData.length; i++)
						{
							readData[i] = c.getString(columnsId[i]);
						}
						
						aborted = !writeFieldsToWriter(writer, readData);
						if(!aborted)
						{
							nbLinesWritten++;
						}
						c.moveToNext();
					}
				}
			}
			finally
			{
				// Closing flushes the buffered writer. An IOException from close propagates out
				// through the method's throws clause.
				if(writer != null)
				{
					writer.close();
				}
			}
			
			String message;
			if(!aborted)
			{
				Log.d(this, "Exported %d points to %s...", nbLinesWritten, exportFile.getAbsolutePath());
				message = getString(R.string.exported_pcd_points_to_file_pcs, nbLinesWritten, fName);
			}
			else
			{
				Log.e(this, "There was an error while exporting points to %s (after %d lines)...", exportFile.getAbsolutePath(), nbLinesWritten);
				message = getString(R.string.error_exporting_points);
			}
			
			SimpleMessageDialog.show(UserWaypointsActivity.this, R.drawable.icon, getString(R.string.export_user_waypoints), message, getString(R.string.ok));
		}
		catch(CannotAccessFileException ex)
		{
			ex.printStackTrace();
			Log.e(this, "Exporting points, but unable to access flightassistant directory (got %s %s).", ex.getClass().getSimpleName(), ex.getMessage());
		}
	}
	
	/**
	 * Menu handler for "delete all points" selection
	 * @param aMenu
	 */
	public void deleteAllPoints(MenuItem aMenu)
	{
		Log.v(this, "Deleting all points...");
		ActionDialogBuilder ddb = new ActionDialogBuilder(this);
		ddb.setIcon(R.drawable.icon)
			.setTitle(R.string.deleting_user_point)
			.setMessage(getString(R.string.sure_want_to_delete_all_points))
			.setActionButton(R.string.delete, this, "doDeleteAllPoints")
			.setDeclineButton(R.string.cancel);
		
		ddb.create().show();
	}	
	
	private BroadcastReceiver srvBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context aContext, Intent aIntent)
		{
			// The import is reported done only when the extra is present and true.
			if(aIntent.hasExtra("user_waypoint_import_done") && aIntent.getExtras().getBoolean("user_waypoint_import_done") == true)
			{
				Log.d(UserWaypointsActivity.this, "Import done...");
				refreshPoints();
			}

			if(aIntent.hasExtra("user_waypoint_import_error"))
			{
				String errorMess = aIntent.getExtras().getString("user_waypoint_import_error");
				// A null message is ignored. Otherwise the error is shown in a dialog and the
				// views are refreshed.
				if(errorMess != null)
				{
					Log.e(UserWaypointsActivity.this, "Got error : %s", errorMess);
					SimpleMessageDialog.show(UserWaypointsActivity.this, R.drawable.icon, getString(R.string.import_error), errorMess, getString(R.string.ok));
					refreshPoints();
				}
			}
		}
	};	
}
