/*
 * Shows the HSI screen and, on large screens when the layout preference asks for it, a compact
 * list of flight-plan legs beside it. onLoadResources inflates the layout and calls adjustLayout;
 * the preference listener calls it again whenever the layout key changes. adjustLayout either
 * hides the list and drops fmsAdapter and legs, or builds the adapter and its touch and click
 * listeners. onNavigationUpdate fills that adapter only while it exists, and it scrolls to the
 * current leg unless lastFmsUserScroll shows a recent touch.
 */
package com.zalrito;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.zalrito.adapters.FMSAdapter;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.widgets.GenericAction;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;

public class HsiActivity extends NavActivity {

    /**
     * After the user touches the FMS list, we don't scroll the list automatically to pinpoint the current
     * leg anymore during the next NO_AUTO_SCROLL_INTERVAL seconds.
     */
    private static final int NO_AUTO_SCROLL_INTERVAL = 10;

    private static final String LAYOUT_HSI_FMS = "hsi_fms";
    private static final String LAYOUT_HSI_ONLY = "hsi_only";

    private FMSAdapter fmsAdapter;
    private ArrayList<Leg> legs;

    private long lastFmsUserScroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceScreenResourceId = R.xml.hsi_prefs;
        preferenceActivityClass = HsiPreferences.class;

        // SharedPreferences keeps its listeners only weakly, so the listener is held in a field to
        // stay registered. Any change to the layout key while this activity lives then re-runs
        // adjustLayout.
        SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_filename), Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
    }

    @Override
    public void onLoadResources() {
        super.onLoadResources();

        setContentView(R.layout.hsi);

        // Smaller screens keep the layout as inflated, and fmsAdapter stays null, so
        // onNavigationUpdate never touches the list there.
        if(FAApplication.displayMetrics.screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            adjustLayout();
        }
    }

    @Override
    protected void onNavigationUpdate(int what, int navId, Navigation navigation) {
        super.onNavigationUpdate(what, navId, navigation);

        // A null adapter means the list layout is not active, so there is nothing to fill.
        if(fmsAdapter == null || navigation == null) {
            return;
        }

        // Check if we should replace all items or just update
        if(legs == navigation.getFlightPlan() && legs != null
        && legs.size() == navigation.getFlightPlan().size()) {
            fmsAdapter.notifyDataSetChanged();
        } else {
            // A different or null list clears the adapter and adds every leg again in order, and a
            // null plan leaves the list empty.
            legs = navigation.getFlightPlan();
            fmsAdapter.clear();
            if(legs != null) {
                for(Leg l : legs) {
                    fmsAdapter.add(l);
                }
            }
        }

        fmsAdapter.setHasVNav(navigation.hasVNav());
        fmsAdapter.setCurrentLegIdx(navigation.getCurrentLegIndex());
        fmsAdapter.setNavigation(navigation);

        // Auto-scroll needs a mode other than 0, a valid current leg and no touch for over 10
        // seconds: a touch at t skips an update at t+9s, and an update at t+11s scrolls.
        if(navigation.getMode() != 0
                && navigation.getCurrentLegIndex() >= 0
                && System.currentTimeMillis() > lastFmsUserScroll + NO_AUTO_SCROLL_INTERVAL*1000L) {
            final ListView fmsList = (ListView)findViewById(R.id.fmsListView);
            final int index = navigation.getCurrentLegIndex();
            // Posting queues setSelection on the list's message queue, so it runs after the
            // adapter changes made above rather than in the middle of them.
            fmsList.post(new Runnable() {
                public void run() {
                    fmsList.setSelection(index);
                }
            }); // End of runnable block

        }
    }

    private OnSharedPreferenceChangeListener prefChangeListener = new OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if(key.equals(getString(R.string.pref_key_hsi_lyt))) {
                adjustLayout();
            }
        }
    };

    public void resumeFlightPlan(View v) {
        // Asks NavManager, through a control message with both arguments 0, to resume the flight
        // plan.
        messageNavManager(NavManager.MSG_TYPE_CONTROL, NavManager.MSG_RESUME_FP, 0, 0);
    }


    private void adjustLayout() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.prefs_filename), Context.MODE_PRIVATE);
        // hsi_only is the default, so an unset preference gives the HSI-only layout.
        Log.v(this, "Adjusting layout (to \"%s\")...",prefs.getString(getString(R.string.pref_key_hsi_lyt), LAYOUT_HSI_ONLY));

        if(prefs.getString(getString(R.string.pref_key_hsi_lyt), LAYOUT_HSI_ONLY).equals(LAYOUT_HSI_ONLY)) {
            View stub = findViewById(R.id.altLayoutStub);
            // The stub lookup can return null, so it is checked before use in both branches.
            if(stub != null) {
                stub.setVisibility(View.GONE);
            }
            findViewById(R.id.nextBlock).setVisibility(View.VISIBLE);
            findViewById(R.id.timesBlock).setVisibility(View.VISIBLE);
            FAApplication application = (FAApplication)getApplication();
            // The HSI height is changed only when orientation is 0: here it wraps its content, and
            // in the other branch it takes the fixed alt-layout size.
            if(FAApplication.displayMetrics.orientation == 0) {
                findViewById(R.id.hsi).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // Clearing the adapter makes onNavigationUpdate return early until the list layout is
            // chosen again.
            this.fmsAdapter = null;
            this.legs = null;
        } else { // LAYOUT_HSI_FMS
            View stub = findViewById(R.id.altLayoutStub);
            if(stub != null) {
                findViewById(R.id.altLayoutStub).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.nextBlock).setVisibility(View.GONE);
            findViewById(R.id.timesBlock).setVisibility(View.GONE);
            FAApplication application = (FAApplication)getApplication();
            if(FAApplication.displayMetrics.orientation == 0) {
                findViewById(R.id.hsi).getLayoutParams().height = (int)getResources().getDimension(R.dimen.hsi_size_when_alt_layout);
            }
            final ListView fmsList = (ListView)findViewById(R.id.fmsListView);
            fmsList.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the event to the list, so it still scrolls while the
                    // touch time pauses auto-scroll.
                    lastFmsUserScroll = System.currentTimeMillis();
                    return false;
                }
            });
            // A new adapter is built each time this branch runs, and it uses the compact item
            // layout.
            this.fmsAdapter = new FMSAdapter(this);
            this.fmsAdapter.setLayoutId(R.layout.fms_item_compact);
            fmsList.setAdapter(this.fmsAdapter);
            fmsList.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // The menu gets the common leg actions first. It is shown only if at least one
                    // item was added.
                    Leg leg = (Leg)fmsList.getItemAtPosition(position);
                    GenericAction action = new GenericAction(HsiActivity.this);
                    action.setOnItemClickListener(HsiActivity.this);
                    boolean showQa = addActionItemsForLeg(action, leg); // Common actions
                    // Direct To (item id 4) is offered only for legs after the current one while
                    // navigation runs: with current index 2, legs at positions 3 and later get it.
                    if(navigation != null && isNavRunning && position > fmsAdapter.getCurrentLegIdx()) { // Only when NAV is running
                        GenericAction.ActionItem item = new GenericAction.ActionItem(4,
                                HsiActivity.this.getString(R.string.direct_to), null);
                        item.setTag(leg);
                        action.addActionItem(item);
                        showQa = true;
                    }
                    if(showQa) {
                        action.show(view);
                    }
                }
            });
        }
    }
}
