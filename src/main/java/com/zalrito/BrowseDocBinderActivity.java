/*
 * Builds an airfield documentation browser with up to three tabs: airfields along the loaded
 * flight plan, airfields near the current position, and a search list plus an alphabetic
 * expandable list of all airfields. onLoadResources picks a layout from the mode extra and then
 * wires only the views that layout contains, so every view lookup is null-checked.
 * onNavigationUpdate fills the flight-plan tab and the nearby tab, each once, on the first update
 * that carries a non-empty plan or a location. It also records whether navigation is running,
 * which decides whether the reload menu entry is shown. Selecting an airfield in any list opens
 * AfInfoActivity, and reloadDocs downloads subscribed NOTAMs and then TAFs and METARs.
 */
package com.zalrito;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalrito.adapters.PointArrayAdapter;
import com.zalrito.adapters.PointCursorAdapter;
import com.zalrito.db.DataHelper;
import com.zalrito.docs.NotamLoader;
import com.zalrito.docs.NotamProcessorFactory;
import com.zalrito.docs.TafAndMetarLoader;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Waypoint;
import com.zalrito.tools.AsyncTaskObserver;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrowseDocBinderActivity extends FAClientActivity {
	
	/**
	 * Keys into the maps fed to SimpleExpandableListAdapter: each group map holds ALPHA_GROUP, and
	 * each child map holds AF_NAME and AF_DESCRIPTION.
	 */
	public static final String ALPHA_GROUP = "ALPHA_GROUP";
	public static final String AF_NAME = "AF_NAME";
	public static final String AF_DESCRIPTION = "AF_DESCRIPTION";
	
	/**
	 * Only an extra equal to MODE_STOPPED selects the search_point layout; a missing extra or any
	 * other value selects browse_doc_binder.
	 */
	public static final String EXTRA_FLAG_MODE = "ExtraFlagMode";
	public static final int MODE_STOPPED = 0;
	public static final int MODE_RUNNING = 1;
	
	/**
	 * Tab tags for the TabHost, used only when the layout has a tabhost.
	 */
	private static final String NAVIGATION = "navigation";
	private static final String NEARBY = "nearby";
	private static final String ALL = "all";

	private ExpandableListView allDocsExpListView;
	/**
	 * Index of the single group kept open in the alphabetic list, or -1 when none is open.
	 */
	private int lastExpandedGroup = -1;

	/**
	 * One-shot flags: each tab is built on the first qualifying update only, so later plan or
	 * position changes do not rebuild it.
	 */
	private boolean hasUpdatedNavigation = false;
	private boolean hasUpdatedLocation = false;
	/**
	 * Set on every navigation update and read by onCreateOptionsMenu.
	 */
	private boolean isNavigationStarted = false;
	
	@Override
	public void onLoadResources() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(EXTRA_FLAG_MODE) && bundle.getInt(EXTRA_FLAG_MODE) == MODE_STOPPED)
			setContentView(R.layout.search_point);
		else
			setContentView(R.layout.browse_doc_binder);
		
		// These views exist only in some layouts and are hidden when present.
		View hide = findViewById(R.id.nearestBtn);
		if (hide != null)
			hide.setVisibility(View.GONE);
		
		hide = findViewById(R.id.currentGotoLyt);
		if (hide != null)
			hide.setVisibility(View.GONE);
		
		//------------------------------------------ Search TAB ------------------------------------------
		ListView allPointsLst = (ListView) findViewById(R.id.resultListPoint);
		// The search list starts with no cursor and is populated through its filter as text is
		// typed into nameSearchTxt.
		if (allPointsLst != null) {
			PointCursorAdapter adapter = new PointCursorAdapter(this, null);
			adapter.setAllowedTypes(DataHelper.AIRFIELDS_TYPES);
			allPointsLst.setAdapter(adapter);
			
			allPointsLst.setOnItemClickListener(pointListOnClickListener);
			
			((TextView)findViewById(R.id.nameSearchTxt)).addTextChangedListener(filterTextWatcher);
			setTitle(R.string.browse_documentation);
		}
		
		allDocsExpListView = (ExpandableListView) findViewById(R.id.browseDocExpLstView);
		if (allDocsExpListView != null) {
			List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
			List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();

			DataHelper db = FAApplication.getSharedDatabase(); 
			// The list is grouped by the first letter of each description as the cursor is walked,
			// so a letter forms one group only if rows arrive ordered by description; otherwise
			// the same letter can appear in several groups.
			Cursor csr = db.getPointsByDesc("AF.AD", null, null); 
			Log.v(this, "Adding %d aiports.",csr.getCount());
			csr.moveToFirst();
			int nameIdx = csr.getColumnIndexOrThrow("name");
			int descIdx = csr.getColumnIndexOrThrow("description");
			
			Map<String, String> curGroupMap = null;
			List<Map<String, String>> children = null;
			char curGroupChar = ' ';

			while (!csr.isAfterLast()) {
				String name = csr.getString(nameIdx);
				String desc = csr.getString(descIdx);
				// Rows with an empty description are skipped entirely.
				if (desc.length() > 0) {
					// For example, descriptions "alpha", "Amber", "Bravo" give group A with two
					// children and group B with one, because the letter is upper-cased.
					char group = desc.toUpperCase().charAt(0);
					// A new group map and its children list are added together, so groupData index
					// i and childData index i always describe the same group.
					if (curGroupMap == null || group != curGroupChar) {
						curGroupChar = group;
						curGroupMap = new HashMap<String, String>();
						groupData.add(curGroupMap);
						curGroupMap.put(ALPHA_GROUP, String.format("%c", group));
						
						children = new ArrayList<Map<String, String>>();
						childData.add(children);
					}
					
					Map<String, String> curChildMap = new HashMap<String, String>();
					children.add(curChildMap);
					curChildMap.put(AF_NAME, name);
					curChildMap.put(AF_DESCRIPTION, desc);
				}
				csr.moveToNext();
			}
			
			csr.close();
			
			// The group row shows the letter in text1; each child row shows the description in
			// text1 and the name in text2.
			SimpleExpandableListAdapter allDocsAdapter = new SimpleExpandableListAdapter(this, groupData, android.R.layout.simple_expandable_list_item_1,
					new String[] {ALPHA_GROUP}, new int[] { android.R.id.text1 },
					childData,
					android.R.layout.simple_expandable_list_item_2,
					new String[] {AF_DESCRIPTION, AF_NAME}, new int[] { android.R.id.text1, android.R.id.text2 });
			
			allDocsExpListView.setAdapter(allDocsAdapter);
			allDocsExpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					boolean handled = true;
					// The airfield name is read back from text2, where AF_NAME was bound; the
					// click is reported as unhandled if the row has no such view.
					TextView name = (TextView) v.findViewById(android.R.id.text2);
					if (name != null) {
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(), AfInfoActivity.class);
						intent.putExtra("ExtraAirfieldName", name.getText());
						intent.putExtra("ExtraShowMapsTab", true);
						// A negative request code makes this behave like startActivity: no result
						// is delivered back.
						startActivityForResult(intent, -1);
					}
					else
						handled = false;
					
					return handled;
				}
			});
			
			allDocsExpListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				@Override
				public void onGroupExpand(int groupPosition) {
					// Keeps at most one group open. Collapsing the old group fires
					// onGroupCollapse, which resets lastExpandedGroup to -1, and the next line
					// then records the new group, so the order of these two steps matters.
					if( /* collapse the previously expanded group, if any.*/
							(lastExpandedGroup != (-1))
							&& allDocsExpListView.isGroupExpanded(lastExpandedGroup)
							) {
						allDocsExpListView.collapseGroup(lastExpandedGroup);
					}
					lastExpandedGroup = groupPosition;
				}
			});
			
			allDocsExpListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
				@Override
				public void onGroupCollapse(int groupPosition) {
					// Clears the tracker only when the tracked group closes; collapsing any other
					// group leaves it unchanged.
					if (groupPosition == lastExpandedGroup) {
						lastExpandedGroup = -1;
					}
				}
			});
		}
		
		//------------------------------------------ Check TABS ------------------------------------------
		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		if (tabHost != null) {
			// setup() must run before addTab when the TabHost is found with findViewById.
			tabHost.setup();
			
			TabHost.TabSpec spec = tabHost.newTabSpec(NAVIGATION)
					.setIndicator(getString(R.string.flight_plan))
					.setContent(R.id.browseDocNavTab);
			tabHost.addTab(spec);
			
			spec = tabHost.newTabSpec(NEARBY)
					.setIndicator(getString(R.string.nearby))
					.setContent(R.id.browseDocNearbyTab);
			tabHost.addTab(spec);
			
			spec = tabHost.newTabSpec(ALL)
					.setIndicator(getString(R.string.search))
					.setContent(R.id.browseDocBinderTab);
			tabHost.addTab(spec);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menuResourceId = R.menu.browse_doc_menu;
	}
	
	@Override
	protected void onNavigationUpdate(int reason, int navigationState, Navigation navigation) {
		super.onNavigationUpdate(reason, navigationState, navigation);
		
		// Needs a non-empty plan, which also guarantees that showNavigationDocs can read
		// legs.get(0).
		if (!hasUpdatedNavigation && navigation != null && navigation.getFlightPlan() != null &&
				navigation.getFlightPlan().size() > 0) {
			hasUpdatedNavigation = true;
			showNavigationDocs(navigation);
			Log.v(this, "Updated navigation tab...");
		}
		
		if (!hasUpdatedLocation && navigation != null && navigation.getLocation() != null) {
			hasUpdatedLocation = true;
			showLocationDocs(navigation.getLocation());
			Log.v(this, "Updated location tab...");
		}
		
		// State 1 counts as running; invalidating the menu makes onCreateOptionsMenu run again
		// with the new flag.
		isNavigationStarted = (navigationState == 1);
		supportInvalidateOptionsMenu();
	}
	
	@Override
	protected void onDestroy() {
		// Closes the cursors held by the nearby and search adapters before the activity is torn
		// down; the flight-plan list uses an array adapter and holds no cursor.
		ListView list = (ListView) findViewById(R.id.browserDocNearbyWptsList);
		if (list != null) {
			PointCursorAdapter  adapter = (PointCursorAdapter)list.getAdapter();
			if (adapter != null && adapter.getCursor() != null) {
				adapter.getCursor().close();
			}
		}
		
		list = (ListView) findViewById(R.id.resultListPoint);
		if (list != null) {
			PointCursorAdapter  adapter = (PointCursorAdapter)list.getAdapter();
			if (adapter != null && adapter.getCursor() != null) {
				adapter.getCursor().close();
			}
			
			((TextView)findViewById(R.id.nameSearchTxt)).removeTextChangedListener(filterTextWatcher);
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		
		// While navigation runs, the reload entry is removed; otherwise it is enabled only when a
		// network is connected or connecting.
		MenuItem item = menu.findItem(R.id.reload_docs_mnu);
		if (isNavigationStarted && item != null)
			menu.removeItem(R.id.reload_docs_mnu);
		else {
			if (item != null) {
				ConnectivityManager cm =
						(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				item.setEnabled(activeNetwork != null && activeNetwork.isConnectedOrConnecting());
			}
		}
		
		return result;
	}
	
	/**
	 * Passes each change of the search text to the search list adapter's filter.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			ListView lst = (ListView) findViewById(R.id.resultListPoint);
			if (lst != null)
				((CursorAdapter) lst.getAdapter()).getFilter().filter(s);
		}
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void afterTextChanged(Editable s) {}
	};
	
	private AdapterView.OnItemClickListener pointListOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows whose tag is not a Waypoint are ignored.
			if (view.getTag() != null && view.getTag() instanceof Waypoint) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), AfInfoActivity.class);
				intent.putExtra("ExtraAirfield", (Waypoint) view.getTag());
				intent.putExtra("ExtraShowMapsTab", true);
				startActivityForResult(intent, -1);
			}
		}
    };
    
    /**
     * Fling gestures are deliberately ignored here.
     */
    @Override
	public void onFling(int direction) {
	}
    
    /**
     * Builds a location-aware adapter limited to airfield types and starts its filter with "%"
     * before attaching it, then hides the no-location label.
     */
    private void showLocationDocs(Location location) {
		ListView list = (ListView)findViewById(R.id.browserDocNearbyWptsList);
		if (list != null) {
			PointCursorAdapter adapter = new PointCursorAdapter(this, null);
			adapter.setLocation(location);
			adapter.setAllowedTypes(DataHelper.AIRFIELDS_TYPES);
			adapter.getFilter().filter("%");
			list.setAdapter(adapter);
			list.setOnItemClickListener(pointListOnClickListener);
			
			findViewById(R.id.browseDocNoLocationLbl).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Collects airfields inside the flight plan's bounding box padded by the corridor half-width,
	 * assigns each one to its closest qualifying leg, sorts every leg's airfields by abeam
	 * distance, and lists them leg by leg.
	 */
	private void showNavigationDocs(Navigation navigation) {
		double minLat = Double.MAX_VALUE;
		double minLon = Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE;
		double maxLat = -Double.MAX_VALUE;

		ArrayList<Leg> legs = navigation.getFlightPlan();
		ArrayList<ArrayList<Waypoint>> docLegs = new ArrayList<ArrayList<Waypoint>>();

		// The bounds take the first leg's start point and then each leg's end point.
		minLat = Math.min(legs.get(0).getFrom().getLatitude(), minLat);
		minLon = Math.min(legs.get(0).getFrom().getLongitude(), minLon);
		maxLat = Math.max(legs.get(0).getFrom().getLatitude(),  maxLat);
		maxLon = Math.max(legs.get(0).getFrom().getLongitude(), maxLon);

		for (Leg leg : legs) {
			minLat = Math.min(leg.getTo().getLatitude(), minLat);
			minLon = Math.min(leg.getTo().getLongitude(), minLon);
			maxLat = Math.max(leg.getTo().getLatitude(),  maxLat);
			maxLon = Math.max(leg.getTo().getLongitude(), maxLon);
			
			// One bucket per leg, sharing the leg's index.
			docLegs.add(new ArrayList<Waypoint>());
		}
		
		SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_filename), Activity.MODE_PRIVATE);
		// The stored value is parsed as an integer; a missing or unparsable value such as "10.5"
		// leaves halfWidth at 10.
		String f = settings.getString(getString(R.string.pref_key_doc_binder_half_width), "10");
		double halfWidth = 10.0;
		
		try {
			halfWidth = Integer.parseInt(f);
		} catch (Exception e) {
		}

		// Each edge moves outward by twice the half-width divided by 60 degrees: a half-width of
		// 10 adds 20/60, about 0.333 degrees. The same amount is used for longitude at any
		// latitude.
		minLat -= 2.0 * halfWidth / 60.0;
		minLon -= 2.0 * halfWidth / 60.0;
		maxLat += 2.0 * halfWidth / 60.0;
		maxLon += 2.0 * halfWidth / 60.0;

		DataHelper db = FAApplication.getSharedDatabase(); 
		Cursor csr = db.getPointsInRect(
				minLat,
				minLon,
				maxLat,
				maxLon, DataHelper.AIRFIELDS_TYPES, null);
		csr.moveToFirst();

		PointArrayAdapter adapter = new PointArrayAdapter(this);

		while (!csr.isAfterLast()) {
			Waypoint point = new Waypoint(csr);
			int bestLegIdx = -1;
			float bestLegDist = Float.MAX_VALUE;
			for (int i = 0; i < legs.size(); i++) {
				Leg leg = legs.get(i);
				
				// Because && binds tighter than ||, a point qualifies if it lies between the leg
				// ends (region -1 from the start and 1 from the end along the leg heading) with a
				// course deviation under halfWidth, or if it is within halfWidth of either end.
				// Values are truncated to int first, so 9.9 passes against 10 but 10.2 does not.
				float legHeading = leg.getFrom().bearingTo(leg.getTo());
				// Within the leg's corridor, or close to one of its ends
				if (point.getRegion(leg.getFrom(), legHeading) == -1
						&& point.getRegion(leg.getTo(), legHeading) == 1
						&& (int) Math.abs(point.getCourseDeviation(
							leg.getFrom(),
							leg.getTo())) < halfWidth ||
						(int) point.distanceTo(leg.getFrom()) < halfWidth ||
						(int) point.distanceTo(leg.getTo()) < halfWidth) {

					// The score is the smallest of the absolute deviation and the distances to
					// each end; the lowest score wins, and a tie keeps the earlier leg because the
					// comparison is strict.
					float thisDist = Math.min(
									Math.abs(point.getCourseDeviation(
									leg.getFrom(),
									leg.getTo())),
									point.distanceTo(leg.getFrom()));
					thisDist = Math.min(thisDist, point.distanceTo(leg.getTo()));

					if (thisDist < bestLegDist) {
						bestLegDist = thisDist;
						bestLegIdx = i;
					}
				}
			}
			
			// Airfields that qualify for no leg are left out of the list.
			if (bestLegIdx != -1)
				docLegs.get(bestLegIdx).add(point);
			
			csr.moveToNext();
		}

		csr.close();

		// Sorts each bucket by ascending abeam distance along its own leg.
		for (int i = 0; i < legs.size(); i++) {
			final Leg leg = legs.get(i);
			Collections.sort(docLegs.get(i), new Comparator<Waypoint>() {
				@Override
				public int compare(Waypoint w1, Waypoint w2) {
					float aBeam1 = w1.getAbeamDistance(leg.getFrom(), leg.getTo());
					float aBeam2 = w2.getAbeamDistance(leg.getFrom(), leg.getTo());
					if (aBeam1 < aBeam2)
						return -1;
					else if (aBeam1 > aBeam2)
						return 1;
					else return 0;
				}
			});
		}
		
		// Flattening in leg order makes the list follow the route.
		for (ArrayList<Waypoint> doc : docLegs) {
			for (Waypoint wpt : doc) {
				adapter.add(wpt);
			}
		}
		
		ListView list = (ListView)findViewById(R.id.browserDocNavWptsList);
		
		// When no airfield matched, the list stays unset and the no-plan label stays visible.
		if (!adapter.isEmpty() && list != null) {
			list.setAdapter(adapter);
			list.setOnItemClickListener(pointListOnClickListener);
			
			findViewById(R.id.browseDocNoNavLoadedLbl).setVisibility(View.GONE);
		}
	}
    
    /**
     * Downloads NOTAMs only when the subscription preference is non-empty; with no subscriptions
     * nothing is fetched, TAFs and METARs included.
     */
    public void reloadDocs(MenuItem item) {
    	SharedPreferences settings = getSharedPreferences(getString(R.string.prefs_filename), Activity.MODE_PRIVATE);
		String firsStr = settings.getString(getString(R.string.pref_key_notam_subscriptions), null);
		final ArrayList<AsyncTask<Void, Integer, Boolean>> asyncTasks = new ArrayList<AsyncTask<Void,Integer,Boolean>>();
		
		AsyncTaskObserver observer = new AsyncTaskObserver()
		{
			@Override
			public void taskFinished(AsyncTask<Void, Integer, Boolean> task, boolean status) {
				// NotamLoader fills asyncTasks with its tasks; each finished task is removed, and
				// TAFs and METARs are fetched only once the list is empty and the last finished
				// task was a NotamProcessor.
				asyncTasks.remove(task);
				if (asyncTasks.isEmpty()) {
					if (task instanceof NotamProcessorFactory.NotamProcessor) {
						TafAndMetarLoader loader = new TafAndMetarLoader(BrowseDocBinderActivity.this);
						loader.downloadTafsMetars( null);
					}
				}
			}
		};
		
		if ( firsStr != null && !firsStr.isEmpty()) {
			NotamLoader notamLoader = new NotamLoader(this);
			notamLoader.downLoadSuscribedNotams(observer, asyncTasks);
		}
		
    }
}
