/*
 * Lets the user edit the CG limit points of the plane held by EditPlaneActivity, shown in a
 * ListView through a CgLimitAdapter and drawn in a WeightNBalanceGraph. onViewStateRestored loads
 * the plane's limits into a new adapter, or PlaneUtils defaults when the plane has none. Popup
 * actions then move, insert or delete points by renumbering ranks on the adapter's items,
 * re-sorting where needed and redrawing the graph. onPause writes the adapter's items back into
 * the plane through commitToEditedPlane.
 */
package com.zalrito.fragments.plane_edit;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.zalrito.EditPlaneActivity;
import com.zalrito.R;
import com.zalrito.adapters.CgLimitAdapter;
import com.zalrito.navigation.CgLimit;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.PlaneUtils;
import com.zalrito.widgets.WeightNBalanceGraph;
import com.ixvovo.commons.activity.IBSFragment;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaneCgLimitsFragment extends IBSFragment implements EditPlaneActivity.PlaneEditorFragment {
    private Plane editedPlane;
    /**
     * Found either in the fragment layout or, when the layout has none, in a list header;
     * onViewCreated sets it before updateWbGraph can use it.
     */
    private WeightNBalanceGraph wbGraph;
    private CgLimitAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ListView list = (ListView) view.findViewById(R.id.cglimit_list);

        wbGraph = (WeightNBalanceGraph) view.findViewById(R.id.cglimit_graph);

        if (wbGraph == null) {
            // Could not get the graph, means that we're in a screen that has a small screen/big screen distinction.
            // Weight graph is in a header.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View header = inflater.inflate(R.layout.plane_cg_limits_header, null);
            // Added here, before onViewStateRestored calls setAdapter, since older ListView
            // versions reject headers added after an adapter is set.
            list.addHeaderView(header);

            wbGraph = (WeightNBalanceGraph) header.findViewById(R.id.cglimit_graph);
        }

        wbGraph.setEditingLimits(true);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        View view = getView();

        editedPlane = ((EditPlaneActivity) getActivity()).getEditedPlane();

        final ListView list = (ListView) view.findViewById(R.id.cglimit_list);

        ArrayList<CgLimit> limits = new ArrayList<CgLimit>();
        
        // A null or empty list on the plane falls back to the PlaneUtils defaults for this plane.
        if ( editedPlane.getCgLimitsCatN() != null && editedPlane.getCgLimitsCatN().size() > 0)
            limits.addAll(editedPlane.getCgLimitsCatN());
        else
            limits.addAll(PlaneUtils.getDefaultCgLimits(getActivity(), editedPlane));

        adapter = new CgLimitAdapter(getActivity(), editedPlane, this);
        for (CgLimit l : limits)
            adapter.add(l);

        list.setAdapter(adapter);

        // Sorted once all items are in, so the list follows CgLimitComparator order rather than
        // the order the plane stored them in.
        adapter.sort(new CgLimit.CgLimitComparator());

        updateWbGraph();
    }

    @Override
    public int getLayoutId() {
        return R.layout.plane_cg_limits_fragment;
    }

    @Override
    public void commitToEditedPlane() {
        editedPlane = ((EditPlaneActivity) getActivity()).getEditedPlane();

        // When the activity has no plane, nothing is written and the call is only logged.
        if (editedPlane != null) {
            Log.v(this, "Committing edits into plane...");

            // Get points from the adapter.
            List<CgLimit> newLimits = new ArrayList<CgLimit>();
            // The plane gets a new list in the adapter's current order.
            for (int i = 0; i < adapter.getCount(); i++) {
                newLimits.add(adapter.getItem(i));
            }

            editedPlane.setCgLimitsCatN(newLimits);
        } else {
            Log.v(this, "editedPlane = null... Will not commit into plane...");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // We want to save the changes to the plane when the fragment gets paused.
        commitToEditedPlane();
    }

    /**
     * Shows the edit menu for one limit. The full menu is inflated, and each action whose flag is
     * false is removed, so the caller decides what is allowed for that row. Delete goes through a
     * confirmation dialog; the other actions apply at once.
     */
    public void showPopupMenu(View v, final CgLimit limit, boolean allowDelete, boolean allowInsertBelow, boolean allowOrderUp, boolean allowOrderDown) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.cglimit_edit_popup, popup.getMenu());

        Menu menu = popup.getMenu();
        if (!allowDelete)
            menu.removeItem(R.id.delete_mnu);
        if (!allowInsertBelow)
            menu.removeItem(R.id.insert_below_mnu);
        if (!allowOrderDown)
            menu.removeItem(R.id.move_down_mnu);
        if (!allowOrderUp)
            menu.removeItem(R.id.move_up_mnu);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;

                switch (item.getItemId()) {
                    case R.id.move_up_mnu:
                        moveLimit(limit, -1);
                        break;
                    case R.id.move_down_mnu:
                        moveLimit(limit, 1);
                        break;
                    case R.id.insert_below_mnu:
                        insertNewBelow(limit);
                        break;
                    case R.id.delete_mnu:
                        confirmDelete(limit);
                        break;
                    default:
                        Log.v(PlaneCgLimitsFragment.this, "Unknown popup menu \"%s\"... Ignored.", item.getTitle());
                        handled = false;
                        break;
                }

                return handled;
            }
        });

        popup.show();
    }


    /**
     * Called after every change to the points. It hands the graph a sorted copy of the adapter
     * items plus the plane's getMlw, getMtow and moment unit, and invalidate then schedules the
     * repaint.
     */
    public void updateWbGraph() {
        ArrayList<CgLimit> limits = new ArrayList<CgLimit>();
        for (int i = 0; i < adapter.getCount(); i++)
            limits.add(adapter.getItem(i));

        Collections.sort(limits, new CgLimit.CgLimitComparator());

        wbGraph.setMlw(editedPlane.getMlw());
        wbGraph.setMtow(editedPlane.getMtow());

        wbGraph.setCatNLimits(limits);
        wbGraph.setUnit(editedPlane.getMomentUnit());

        wbGraph.invalidate();
    }

    /**
     * Swaps ranks with the neighbour in direction inc (-1 up, +1 down), then re-sorts. For
     * example, moving up a limit of rank 2 takes the neighbour's rank from 1 to 2 and the limit's
     * rank from 2 to 1.
     */
    private void moveLimit(CgLimit limit, int inc) {
        int pos = adapter.getPosition(limit);

        // Only positions 1 through count-2 are valid targets, so the first and last entries are
        // never swapped; with 5 points the targets are 1, 2 or 3. Any other request does nothing.
        if ((pos + inc) >= 1 && (pos + inc) < (adapter.getCount() - 1)) {
            CgLimit swapped = adapter.getItem(pos + inc);

            int r = swapped.getRank();
            swapped.setRank(r - inc);

            limit.setRank(limit.getRank() + inc);

            adapter.sort(new CgLimit.CgLimitComparator());

            updateWbGraph();
        }
    }

    /**
     * Adds a point halfway between a limit and the entry after it, which must exist. For example,
     * arms 80 and 90 with weights 600 and 800 give a new point at arm 85, weight 700.
     */
    private void insertNewBelow(CgLimit limit) {
        int p = adapter.getPosition(limit);
        CgLimit after = adapter.getItem(p + 1);

        float newArm = (limit.getArm() + after.getArm()) / 2f;
        float newWeight = (limit.getWeight() + after.getWeight()) / 2f;

        // Increment ranks of all following points
        for (int i = p + 1; i < adapter.getCount(); i++) {
            CgLimit l = adapter.getItem(i);
            l.setRank(l.getRank() + 1);
        }

        CgLimit newLimit = new CgLimit();
        newLimit.setArm(newArm);
        newLimit.setWeight(newWeight);
        // Takes the rank freed by the shift above; add appends at the end, and the sort places the
        // new point.
        newLimit.setRank(limit.getRank() + 1);

        adapter.add(newLimit);
        adapter.sort(new CgLimit.CgLimitComparator());

        updateWbGraph();
    }

    private void confirmDelete(final CgLimit limit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Dialog_Alert);

        // The point is shown as rank + 1, so rank 0 reads as point 1.
        String message = String.format(getString(R.string.really_want_to_delete_point_pcd), limit.getRank() + 1);

        builder.setIcon(R.drawable.icon).setTitle(R.string.delete_weight_station).setMessage(message)
                .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            // Runs only for the positive button. The position is read before removal; afterwards
            // that index holds the entry that followed, so renumbering starts there. No re-sort is
            // needed because removal keeps the order.
            public void onClick(DialogInterface dialog, int which) {
                // Find out the position of the limit
                int p = adapter.getPosition(limit);

                // Remove
                adapter.remove(limit);

                // Decrement the rank of all following limits.
                for (int i = p; i < adapter.getCount(); i++) {
                    CgLimit l = adapter.getItem(i);
                    l.setRank(l.getRank() - 1);
                }

                updateWbGraph();
            }
        });
        builder.show();
    }
}
