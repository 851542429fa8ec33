/*
 * Shows the outcome of the weight-and-balance calculation that the hosting WbCalcActivity already
 * holds: a CG graph, a fly-time or flight-plan summary, and a list of alerts. onViewCreated reads
 * the result once into wbResult. When the result is null, only the error message is shown;
 * otherwise the graph is configured from the selected plane, and then showFpSummery and showAlerts
 * run, reading wbResult and the activity's fly time and navigation. Nothing here computes or
 * writes back; it only lays out what the activity supplies.
 */
package com.zalrito.fragments.flight_prep;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalrito.R;
import com.zalrito.WbCalcActivity;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.WbCalculator;
import com.zalrito.utils.UtilFormatter;
import com.zalrito.widgets.WeightNBalanceGraph;
import com.ixvovo.commons.activity.IBSFragment;

import java.util.List;

public class WbResultFrgmnt extends IBSFragment {

    /**
     * Set in onViewCreated and read by showAlerts. The helpers run only from the non-null branch,
     * so they never see it null.
     */
    WbCalculator.WbCalcResult wbResult;


    @Override
    public int getLayoutId() {
        return R.layout.wb_result_fragment;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView errMess = (TextView) view.findViewById(R.id.wbres_error_txt);
        View resultView = view.findViewById(R.id.wbres_result_lyt);
        WeightNBalanceGraph wbGraph = (WeightNBalanceGraph) view.findViewById(R.id.wbres_cg_graph);

        wbResult = ((WbCalcActivity)this.getActivity()).getWbCalcResult();
        Plane plane = ((WbCalcActivity)this.getActivity()).getSelectedPlane();
        // A null result means no calculation is available, so the error text replaces the whole
        // result layout and neither helper is called.
        if (wbResult == null) {
            errMess.setVisibility(View.VISIBLE);
            resultView.setVisibility(View.GONE);
        } else {
            errMess.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
            // The plane's moment unit, its getMlw and getMtow values and the limits from
            // getCgLimitsCatN go to the graph along with the result's points.
            wbGraph.setUnit(plane.getMomentUnit());
            wbGraph.setMlw(plane.getMlw());
            wbGraph.setMtow(plane.getMtow());
            wbGraph.setCatNLimits(plane.getCgLimitsCatN());
            wbGraph.setWbResultPoints(wbResult.graphPoints);
            // Both helpers only append views and never clear them, so they expect a freshly
            // created view; running them twice on one view would duplicate rows and alerts.
            showFpSummery();
            showAlerts();
        }
    }


    private void showAlerts() {
        LinearLayout resultLyt = (LinearLayout) this.getView().findViewById(R.id.wbres_wb_issues_block);
        View noIssueBlock = this.getView().findViewById(R.id.wbres_wb_no_issue_block);

        // A null list and an empty list both show the no-issue block, and the issues layout then
        // gets no items.
        if (wbResult.alerts == null || wbResult.alerts.isEmpty()) {
            noIssueBlock.setVisibility(View.VISIBLE);
        } else {

            noIssueBlock.setVisibility(View.GONE);

            // Each alert gets its own inflated item, appended in list order. The alert type picks
            // the icon and text color, and any type other than OK, WARNING or ERROR falls to a
            // neutral check icon with the secondary text color.
            for (WbCalculator.WbAlert alert : wbResult.alerts) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View alertItem = inflater.inflate(R.layout.wb_result_alert, null);
                TextView messageTxt = (TextView) alertItem.findViewById(R.id.wbalrt_message);
                ImageView image = (ImageView) alertItem.findViewById(R.id.wbalrt_image);
                switch (alert.type) {
                    case OK:
                        image.setImageResource(R.drawable.ic_check_ok);
                        messageTxt.setTextColor(getResources().getColor(R.color.lawngreen));
                        break;
                    case WARNING:
                        image.setImageResource(R.drawable.ic_orange_warning);
                        messageTxt.setTextColor(getResources().getColor(R.color.orange));
                        break;
                    case ERROR:
                        image.setImageResource(R.drawable.ic_error);
                        messageTxt.setTextColor(getResources().getColor(R.color.red));
                        break;
                    default:
                        image.setImageResource(R.drawable.ic_sml_check);
                        messageTxt.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
                        break;
                }
                messageTxt.setText(alert.message);
                resultLyt.addView(alertItem);
            }
        }
    }


    /**
     * Populating fly time or flight plan summary, based on data from the activity.
     */
    private void showFpSummery() {
        // A set fly time means fly-time mode: one label/value row is built and the plan-name block
        // is hidden. An unset fly time means plan mode, and the activity's navigation supplies the
        // name and its own summary rows.
        long ft = ((WbCalcActivity)this.getActivity()).getFlyTime();
        TableLayout tbl = (TableLayout) this.getView().findViewById(R.id.wbres_fp_summary_tbl);
        View fpNameBlck = this.getView().findViewById(R.id.wbres_fp_name_block);
        if (ft != WbCalculator.TIME_UNSET) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TableRow row = (TableRow) inflater.inflate(R.layout.fp_summary_row, null);
            TextView labelTxt = (TextView) row.findViewById(R.id.fpsum_label);
            TextView valueTxt = (TextView) row.findViewById(R.id.fpsum_value);
            labelTxt.setText(R.string.fly_time);
            // This is the same formatter FlightDefFrgmnt uses for its fly-time field, so both
            // screens show the time the same way.
            valueTxt.setText(UtilFormatter.formatHhMm(ft));
            tbl.addView(row);
            fpNameBlck.setVisibility(View.GONE);
        } else {
            Navigation navigation = ((WbCalcActivity)this.getActivity()).getNavigation();
            TextView fpNameTxt = (TextView) this.getView().findViewById(R.id.wbres_fp_name_txt);
            fpNameTxt.setText(navigation.getName());
            List<TableRow> rows = navigation.getSummaryTableRows(getActivity());
            for (TableRow tableRow : rows) {
                tbl.addView(tableRow);
            }
            fpNameBlck.setVisibility(View.VISIBLE);
        }
    }


}
