/*
 * Shows the points whose source is "USER" in a list topped by a search header, and filters the
 * adapter on each text change. Tapping a row, or opening its context menu, turns that cursor row
 * into selectedWpt. The options menu shows edit and delete only while a selection exists, and
 * hands it to the host, which must be a UserWaypointsActivity because getActivity() is cast to it.
 * The header sits at list position 0, so every list position is one more than its cursor row.
 */
package com.zalrito.fragments;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.UserWaypointsActivity;
import com.zalrito.adapters.PointCursorAdapter;
import com.zalrito.navigation.Waypoint;
import com.ixvovo.commons.activity.IBSListFragment;

public class UserWaypointsListFrgmnt extends IBSListFragment {

	/**
	 * Set from the tapped or long-pressed row and cleared after an options-menu edit or delete;
	 * while null, onPrepareOptionsMenu removes both items.
	 */
	private Waypoint selectedWpt = null;
	private TextView searchFld;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On API 11 and later, edit and delete live in the options menu; older platforms use the
		// context menu registered in onViewCreated instead.
		if (Build.VERSION.SDK_INT >= 11) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ListView lv = getListView();
		Cursor c;

		PointCursorAdapter adapter;

		// The header, search watcher, cursor and adapter are only built when the list has no
		// header yet, so running this again on the same ListView adds no second header.
		if (lv.getHeaderViewsCount() == 0) {
			View hdr = getLayoutInflater(null).inflate(R.layout.search_block, null);
			lv.addHeaderView(hdr);
			
			searchFld = (TextView) hdr.findViewById(R.id.searchPtBlkQueryFld);
			searchFld.addTextChangedListener(filterTextWatcher);
			
			c = FAApplication.getSharedDatabase().getPointsFromSource("USER", null, null, null);

			adapter = new PointCursorAdapter(getActivity(), c);
			// The adapter is given the same source string the cursor was queried with.
			adapter.setWptSource("USER");

			setListAdapter(adapter);
		}
		
		// Single-choice mode lets setItemChecked in onListItemClick highlight the tapped row.
		if (Build.VERSION.SDK_INT < 11)
			registerForContextMenu(lv);
		else
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
	public void onDestroyView() {
		// changeCursor(null) closes the current cursor, and it must run before the view and
		// adapter are dropped.
		if (getListAdapter() != null)
			((CursorAdapter) getListAdapter()).changeCursor(null);
		super.onDestroyView();
		setListAdapter(null);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Position 0 is the search header, which has no waypoint behind it.
		if (position == 0)
			return;

		l.setItemChecked(position, true);
		Cursor c = ((CursorAdapter) getListAdapter()).getCursor();
		// Shifts past the header: list position 3 reads cursor row 2.
		c.moveToPosition(position - 1);
		selectedWpt = new Waypoint(c);
        // Rebuilding the menu reruns onPrepareOptionsMenu, which now finds a selection and shows
        // edit and delete.
        getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (v.getId() == android.R.id.list) {
			getActivity().getMenuInflater().inflate(R.menu.edit_delete_ctxt_mnu, menu);
			// The context-menu position also counts the header, so it is shifted by one as in
			// onListItemClick.
			int pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position - 1;
			Cursor c = ((CursorAdapter) getListAdapter()).getCursor();
			c.moveToPosition(pos);
			selectedWpt = new Waypoint(c);
			// The title adds the description only when it is non-empty: name "A" with description
			// "B" gives "A - B", and with no description just "A".
			String ttl = selectedWpt.getName();
			if (selectedWpt.getDescription() != null && !selectedWpt.getDescription().isEmpty())
				ttl = ttl + " - " + selectedWpt.getDescription();
			menu.setHeaderTitle(ttl);
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Handled items return true; any other id is passed on to the superclass.
		switch (item.getItemId()) {
		case R.id.editItemMnu:
			((UserWaypointsActivity) getActivity()).editPoint(selectedWpt);
			break;
		case R.id.deleteItemMnu:
			((UserWaypointsActivity) getActivity()).deletePoint(selectedWpt);
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.user_points_edit_menu, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(final Menu menu) {

		MenuItem mi;
		
		/* edit menu */
		mi = menu.findItem(R.id.edit_mnu);

		// Items are removed from this menu instance; invalidating the menu inflates it again, so
		// they return once a row is selected.
		if (selectedWpt == null)
			menu.removeItem(R.id.edit_mnu);
		else {
			mi.setEnabled(true);
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					((UserWaypointsActivity) getActivity()).editPoint(selectedWpt);
					// Clearing the selection and the checked row, then rebuilding the menu, hides
					// edit and delete again after the hand-off.
					selectedWpt = null;
					ListView l = getListView();
					l.clearChoices();
					l.requestLayout();
			        getActivity().supportInvalidateOptionsMenu();
					return true;
				}
			});
		}

		/* delete menu */
		mi = menu.findItem(R.id.delete_mnu);

		if (selectedWpt == null)
			menu.removeItem(R.id.delete_mnu);
		else {
			mi.setEnabled(true);
			// action bar
			mi = menu.findItem(R.id.delete_mnu);
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem arg0) {
					((UserWaypointsActivity) getActivity()).deletePoint(selectedWpt);
					selectedWpt = null;
					ListView l = getListView();
					l.clearChoices();
					l.requestLayout();
			        getActivity().supportInvalidateOptionsMenu();
					return true;
				}
			});
		}
	
		super.onPrepareOptionsMenu(menu);

	}
	
    /**
     * Re-applies the current search text, or "" when the field is missing or empty, through the
     * adapter's filter.
     */
    public void refreshPoints() {
    	String filter = "";
    	if (searchFld != null && searchFld.getText().length() > 0)  {
    		filter = searchFld.getText().toString();
    	}
    	
    	if (getListAdapter() != null)
    		((PointCursorAdapter)getListAdapter()).getFilter().filter(filter);
    }
    
    
	/**
	 * Each keystroke filters again with the field's full current text.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	if (getListAdapter() != null)
        		((PointCursorAdapter) getListAdapter()).getFilter().filter(s);
        }

    };

}
