/*
 * Edits a Plane across four tab fragments, taking it from saved state, from the intent extra, or
 * from a new plane given default weight stations and CG limits. The plane's hash code at the start
 * of editing is kept as a baseline and compared when back is pressed to detect changes. Before any
 * comparison or save, every visible fragment implementing PlaneEditorFragment pushes its fields
 * into the plane. Save writes through PlaneUtils and closes; cancel follows the back path, which
 * asks before discarding changes.
 */
package com.zalrito;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalrito.db.DataHelper;
import com.zalrito.fragments.plane_edit.PlaneCgLimitsFragment;
import com.zalrito.fragments.plane_edit.PlaneIdFragment;
import com.zalrito.fragments.plane_edit.PlanePerfsFragment;
import com.zalrito.fragments.plane_edit.PlaneWeightDetailsFragment;
import com.zalrito.navigation.CgLimit;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.PlaneUtils;
import com.zalrito.navigation.WeightStation;
import com.ixvovo.commons.activity.IBSTabActivity;
import com.ixvovo.commons.log.Log;

import java.util.List;

/**
 * Activity for editing a plane's characteristics. 
 * 
 * It operates on a temporary plane so that if the user 
 * finally discards modifications we don't get into trouble.
 * 
 */
public class EditPlaneActivity extends IBSTabActivity {

	/**
	 * Intent extra key carrying the Plane to edit; without it a new plane is created.
	 */
	public static final String EXTRA_PLANE = "Plane";
	
	/**
	 * Keys used to keep the plane and its baseline hash across recreation.
	 */
	private static final String KEY_EDITED_PLANE = "EditedPlane";
	private static final String KEY_EDITED_PLANE_HASH = "EditedPlaneHashCode";
	
	/**
	 * Baseline hash from the start of editing; restoring it after recreation keeps edits made
	 * before a rotation counted as changes.
	 */
	private int editedPlaneHashCode;
	private Plane editedPlane;
	
	public Plane getEditedPlane() {
		return editedPlane;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		// Saved state takes priority over the intent extra, so a recreated activity keeps the
		// in-progress edits.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_EDITED_PLANE))
			editedPlane = (Plane) savedInstanceState.get(KEY_EDITED_PLANE);
		else if (extras != null && extras.containsKey(EXTRA_PLANE))
			editedPlane = (Plane) extras.getParcelable(EXTRA_PLANE);
		else {
			editedPlane = new Plane();
			
			// Init default weight stations
			List<WeightStation> weightStations = PlaneUtils.getDefaultWeightStations(
					this,
					editedPlane);
			editedPlane.setWeightStations(weightStations);

			// Init default cg limits
			List<CgLimit> cgLimits = PlaneUtils.getDefaultCgLimits(
					this,
					editedPlane);
			editedPlane.setCgLimitsCatN(cgLimits);
		}
		
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_EDITED_PLANE_HASH))
			editedPlaneHashCode = savedInstanceState.getInt(KEY_EDITED_PLANE_HASH);
		else
			editedPlaneHashCode = editedPlane.hashCode();
		
		setFragmentContainerId(android.R.id.content);

		addTab(getString(R.string.specifications), PlaneIdFragment.class);
		addTab(getString(R.string.performances), PlanePerfsFragment.class);
		addTab(getString(R.string.weight_details), PlaneWeightDetailsFragment.class);
		addTab(getString(R.string.cg_limits), PlaneCgLimitsFragment.class);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_EDITED_PLANE, editedPlane);
		outState.putInt(KEY_EDITED_PLANE_HASH, editedPlaneHashCode);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		
		getMenuInflater().inflate(R.menu.ok_cancel_menu, menu);
		
		return result;
	}
	
	@Override
	public void onBackPressed() {
		// Committing first makes the hash reflect values still held only in the visible fragment.
		commitToEditedPlane();
		
		int currentHashCode = editedPlane.hashCode();
		// Change detection relies entirely on Plane.hashCode: a matching hash exits without
		// asking.
		final boolean planeHasBeenEdited = editedPlaneHashCode != currentHashCode;
		Log.v(this, "Back pressed: plane %s been edited...", planeHasBeenEdited ? "HAS" : "HAS NOT");
		
		if (planeHasBeenEdited)
			confirmDiscardUpdates();
		else
			super.onBackPressed();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		Log.i(this, "onCreateContextMenu (View = %s)", v.getClass().getSimpleName());
	}
	
	private void commitToEditedPlane() {
		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> lstFragments = fm.getFragments();
		// Only visible fragments are asked to commit.
		for (Fragment f : lstFragments)
			if (f instanceof PlaneEditorFragment && f.isVisible())
				((PlaneEditorFragment)f).commitToEditedPlane();
	}
	
	/**
	 * Commits visible fragments first so the database receives the values currently on screen.
	 */
	private void savePlane() {
		Log.v(this, "Saving plane %s...", editedPlane.getCallSign());
		commitToEditedPlane();
		
		DataHelper db = FAApplication.getSharedDatabase();
		PlaneUtils.savePlane(editedPlane, db);
	}
	
	private void confirmDiscardUpdates() {
		String message = String.format(getString(R.string.plane_pcs_has_been_edited_discard_changes), editedPlane.getCallSign());
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this,
				R.style.Custom_Theme_App_Dialog_Alert);
		
		builder.setIcon(R.drawable.icon)
			   .setTitle(R.string.discard_plane_changes)
			   .setMessage(message)
			   .setPositiveButton(R.string.discard_changes, new DialogInterface.OnClickListener() {
				   // Leaves without saving anything.
				   public void onClick(DialogInterface dialog, int which) {
					   finish();
				   }
			   })
			   .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   // User cancelled the dialog
				   }
			   });
			   
		builder.show();
	}
	
	/**
	 * Saves unconditionally, without comparing hashes, then closes.
	 */
	public void save(MenuItem menu) {
		savePlane();
		finish();
	}
	
	public void cancel(MenuItem menu) {
		// Reuses the back logic so cancelling also prompts when there are unsaved edits.
		onBackPressed();
	}
	
	/**
	 * Implemented by tab fragments that copy their current field values into the activity's edited
	 * plane when asked.
	 */
	public interface PlaneEditorFragment {
		void commitToEditedPlane();
	}
}
