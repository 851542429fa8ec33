package com.zalrito.fragments.flight_prep;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.WbCalcActivity;
import com.zalrito.adapters.WeightStationsWbAdapter;
import com.zalrito.db.DataHelper;
import com.zalrito.exceptions.InvalidRecordException;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.WeightStation;
import com.ixvovo.commons.activity.IBSListFragment;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Plane weight and Balance stuff. We populate and persist default weight-stations values of the selected plane.
 */
public class PlaneLoadDefFrgmnt extends IBSListFragment {

    /**
     * Holds the weight stations shown in the list; onPause reads them back from the list adapter.
     */
    ArrayAdapter<WeightStation> adapter;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setting-up error and empty views
        LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The empty view is added to the list's parent so it is in the layout. setEmptyView only
        // switches its visibility.
        View emptyView = inflater.inflate(R.layout.simple_error_lyt, null);
        ((TextView) emptyView.findViewById(R.id.message)).setText(R.string.no_weightstation_defined);
        ((ViewGroup)getListView().getParent()).addView(emptyView);
        getListView().setEmptyView(emptyView);

        Plane currPlane = ((WbCalcActivity)this.getActivity()).getSelectedPlane();
        adapter = new WeightStationsWbAdapter(getActivity(), currPlane);

        // In case we come back to activity, previous wstations _may_ be available.
        // Else, defaults ones are used.
        List<WeightStation> loads = ((WbCalcActivity)this.getActivity()).getLoads();
        // Loads already kept on the activity take precedence over the plane's default stations.
        if (loads != null && ! loads.isEmpty()) {
            for (WeightStation weightStation : loads) {
                adapter.add(weightStation);
            }
        } else {
            // Without a selected plane the list stays empty and the empty view is shown.
            if (currPlane != null) {
                for (WeightStation ws : currPlane.getWeightStations()) {
                    if (! ws.isEmptyPlane()) { // We exclude aircraft empty weight ws, as it's only set through aircraft reg.
                        adapter.add(ws);
                    } // end if not empty plane ws
                } // end for each default item
            } // end if plane selected
        } // end if no loads are set yet
        setListAdapter(adapter);
        // Sorted once after all items are added, using WsComparator's order.
        adapter.sort(new WeightStation.WsComparator());
    }



    @Override
    public void onPause() {
        super.onPause();

        // Takes a snapshot of the stations in the order currently displayed.
        List<WeightStation> loads = new ArrayList<WeightStation>();
        for (int i = 0; i< this.getListAdapter().getCount(); i++) {
            loads.add((WeightStation)this.getListAdapter().getItem(i));
        }

        if (loads != null) {
            DataHelper db = FAApplication.getSharedDatabase();
            Plane plane = ((WbCalcActivity)PlaneLoadDefFrgmnt.this.getActivity()).getSelectedPlane();
            ArrayList<ContentValues> wsRecords = new ArrayList<ContentValues>();
            for (WeightStation station : loads) {
                final ContentValues record = station.getDbRecord();
                // Each record is tagged with the plane id so the stations are saved as that
                // plane's defaults. This needs a selected plane.
                record.put("id_plane", plane.getId());
                wsRecords.add(record);
            }
            try {
                // A failed save is only logged; the loads are still handed to the activity below.
                db.insertOrUpdate("weight_station", wsRecords);

            } catch (InvalidRecordException e) {
                Log.e(this, e, "Got %s %s while saving weight stations (default values)... Ignoring, no one will suffer", e.getClass().getSimpleName(), e.getMessage());
            }
        }
        ((WbCalcActivity)PlaneLoadDefFrgmnt.this.getActivity()).setLoads(loads);
    }

}
