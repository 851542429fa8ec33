/*
 * Lets the user pick a waypoint or airfield from a filterable list and returns the choice to the
 * caller as an activity result. onCreate uses the views found in onLoadResources, so those must be
 * set by the time super.onCreate returns. The launch extras choose a mode, which sets the allowed
 * point types, the title and the visibility of the name field. Typing re-filters the adapter, and
 * navigation updates pass the current location to it. The caller gets a Waypoint, a null waypoint
 * from direct, or a RESUME_GOTO flag.
 */
package com.zalrito;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalrito.adapters.PointCursorAdapter;
import com.zalrito.db.DataHelper;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Waypoint;
import com.ixvovo.commons.log.Log;

public class SearchPointActivity extends FAClientActivity implements
		AdapterView.OnItemClickListener {

	public static final int ACT_TARGET_SELECT_POINT = 0;
	public static final String SHOW_NEAREST_BTN_KEY = "ShowNearestBtn";
	public static final String RESET_GOTO_KEY = "ResetGotoWaypoint";
	public static final String RESUME_GOTO = "ResumeGoto";
	public static final String SEL_MODE_KEY = "SelectPointMode";
	public static final String WINDOW_TITLE_KEY = "WindowTitle";
	public static final String SELECTED_WAYPOINT_KEY = "SelectedWaypoint";
	/**
	 * Any mode value not listed here, including 0, takes onCreate's final else branch and behaves
	 * like SELECT_WPT.
	 */
	public static final int SELECT_WPT = 1;
	public static final int GOTO_WPT = 2;
	public static final int NEAREST_AIRFIELD = 3;
	public static final int SELECT_AIRFIELD = 4;

	private int selectMode = ACT_TARGET_SELECT_POINT;
	private TextView filterTxt;
	private ListView list;
	private PointCursorAdapter adapter;
	private ViewGroup currentGotoLyt;
	private ViewGroup ptNameLyt;
	/**
	 * Stays true until the first fix-driven "%" query in goto or nearest mode, so that automatic
	 * query runs only once.
	 */
	private boolean justStarted = true;

	private final TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(final Editable s) {
		}

		public void beforeTextChanged(final CharSequence s, final int start,
				final int count, final int after) {
		}

		public void onTextChanged(final CharSequence s, final int start,
				final int before, final int count) {
			// Each keystroke re-runs the adapter's filter with the whole current text.
			adapter.getFilter().filter(s);
		}
	};

	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {

		if (parent == list) {
			// The clicked item is the adapter's cursor moved to that row, and the Waypoint is
			// built from it.
			final Waypoint wpt = new Waypoint(
					(Cursor) list.getItemAtPosition(position));
			Log.v(this, "Item %s (#%d) is selected...", wpt.toString(),
					Integer.valueOf(position));
			final Intent rIntent = new Intent();
			// The caller reads the chosen point back under SELECTED_WAYPOINT_KEY.
			rIntent.putExtra(SELECTED_WAYPOINT_KEY, wpt);
			setResult(RESULT_OK, rIntent);
			finish();
		}
	}

	@Override
	public void onLoadResources() {

		setContentView(R.layout.search_point);
		filterTxt = (TextView) findViewById(R.id.nameSearchTxt);
		list = (ListView) findViewById(R.id.resultListPoint);
		currentGotoLyt = (ViewGroup) findViewById(R.id.currentGotoLyt);
		// Hidden until onNavigationUpdate sees an active goto.
		currentGotoLyt.setVisibility(View.GONE);
		ptNameLyt = (ViewGroup) findViewById(R.id.searchPtNameBlock);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getIntent().getExtras();

		// A present key is used as is; with no extras or no key, the mode is SELECT_WPT.
		if (args != null && args.containsKey(SEL_MODE_KEY)) {
			selectMode = args.getInt(SEL_MODE_KEY, selectMode);
		} else
			selectMode = SELECT_WPT;

		// The adapter starts without a cursor, so the list stays empty until a filter runs.
		adapter = new PointCursorAdapter(this, null);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		filterTxt.addTextChangedListener(filterTextWatcher);
		// For example, NEAREST_AIRFIELD allows only airfields and hides the name field;
		// SELECT_AIRFIELD sets no title of its own.
		if (selectMode == NEAREST_AIRFIELD) {
			adapter.setAllowedTypes(DataHelper.AIRFIELDS_TYPES);
			ptNameLyt.setVisibility(View.GONE);
			setTitle(R.string.search_nearest_title);
		} else if (selectMode == GOTO_WPT) {
			adapter.setAllowedTypes(DataHelper.GOTO_TYPES);
			ptNameLyt.setVisibility(View.VISIBLE);
			setTitle(R.string.search_goto_title);
		} else if (selectMode == SELECT_AIRFIELD) {
			adapter.setAllowedTypes(DataHelper.AIRFIELDS_TYPES);
			ptNameLyt.setVisibility(View.VISIBLE);
		} else {
			setTitle(R.string.search_select_title);
			adapter.setAllowedTypes(DataHelper.GOTO_TYPES);
		}

		// The nearest button is hidden only when this extra is present and false, and only if the
		// layout has that button.
		if (args != null && args.containsKey(SHOW_NEAREST_BTN_KEY)) {
			if (!args.getBoolean(SHOW_NEAREST_BTN_KEY)) {
				if (findViewById(R.id.nearestBtn) != null)
					findViewById(R.id.nearestBtn).setVisibility(View.GONE);
			}
		}

		// Set last, so a caller-supplied title overrides the mode's title.
		if (args != null && args.containsKey(WINDOW_TITLE_KEY))
			setTitle(args.getString(WINDOW_TITLE_KEY));
	}

	@Override
	protected void onDestroy() {
		filterTxt.removeTextChangedListener(filterTextWatcher);
		// Closes whichever cursor the adapter holds now; filter runs may have replaced the initial
		// one.
		if (adapter != null && adapter.getCursor() != null)
			adapter.getCursor().close();
		super.onDestroy();
	}

	@Override
	public void onNavigationUpdate(final int severity, final int nMsg,
			final Navigation nav) {
		super.onNavigationUpdate(severity, nMsg, nav);

		// mode 3: goto navigation
		if (nav != null && nav.getMode() == 3
				&& nav.getTo() != null) {
			currentGotoLyt.setVisibility(View.VISIBLE);
		} else {
			currentGotoLyt.setVisibility(View.GONE);
		}

		// The location is passed on only once there is a fix.
		if (nav != null && nav.hasFix() && adapter != null) {
			adapter.setLocation(nav.getLocation());
			// The automatic query runs only in goto or nearest mode and only if nothing has been
			// typed.
			if (justStarted && (selectMode == GOTO_WPT || selectMode == NEAREST_AIRFIELD) && filterTxt.getText().length() == 0) {
				adapter.getFilter().filter("%");
				justStarted = false;
			}
			adapter.notifyDataSetChanged();
		}
	}

	public void direct(final View v) {
		final Intent rIntent = new Intent();
		// A null value under SELECTED_WAYPOINT_KEY, still with RESULT_OK, tells the caller that no
		// list point was chosen.
		rIntent.putExtra(SELECTED_WAYPOINT_KEY, (Bundle) null);
		setResult(RESULT_OK, rIntent);
		finish();
	}

	public void resume(final View v) {
		final Intent rIntent = new Intent();
		// Returns a resume flag instead of a waypoint.
		rIntent.putExtra(RESUME_GOTO, true);
		setResult(RESULT_OK, rIntent);
		finish();
	}

	public void nearestRequested(final View v) {

		final ToggleButton nearestBtn = (ToggleButton) v;
		// Checked switches to nearest airfields and locks typing; unchecked restores goto types.
		// Both branches then re-run the filter with "%".
		if (nearestBtn.isChecked()) {
			filterTxt.setEnabled(false);
			selectMode = NEAREST_AIRFIELD;
			adapter.setAllowedTypes(DataHelper.AIRFIELDS_TYPES);
		} else {
			filterTxt.setEnabled(true);
			// The typed text is cleared, as the unfiltered query below lists every point.
			filterTxt.setText("");
			selectMode = GOTO_WPT;
			adapter.setAllowedTypes(DataHelper.GOTO_TYPES);
		}
		adapter.getFilter().filter("%");
		adapter.notifyDataSetChanged();
	}
}
