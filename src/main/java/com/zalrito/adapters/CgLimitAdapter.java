package com.zalrito.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment.NumberPickerDialogHandler;
import com.zalrito.EditPlaneActivity;
import com.zalrito.R;
import com.zalrito.fragments.plane_edit.PlaneCgLimitsFragment;
import com.zalrito.navigation.CgLimit;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.Units.MomentUnit;

import java.util.Locale;

/**
 * List adapter for editing a plane's CG envelope: each row edits one CgLimit in place, and the
 * row's menu button hands delete, insert and reorder requests to the owning fragment.
 */
public class CgLimitAdapter extends ArrayAdapter<CgLimit> {

	private Plane plane;
	private Context context;
	private PlaneCgLimitsFragment fragment;

	public CgLimitAdapter(Context context, Plane plane, PlaneCgLimitsFragment fragment) {
		super(context, R.layout.cg_limit_item);
		this.plane = plane;
		this.context = context;
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.cg_limit_item, null);
			ViewHolder holder = new ViewHolder();
			holder.rankTxt = (TextView) view.findViewById(R.id.cglimit_rank_txt);
			holder.armFld = (EditText) view.findViewById(R.id.cglimit_arm_fld);
			holder.armUnitTxt = (TextView) view.findViewById(R.id.cglimit_arm_unit_txt);
			holder.weightFld = (EditText) view.findViewById(R.id.cglimit_weight_fld);
			holder.weightUnitTxt = (TextView) view.findViewById(R.id.cglimit_weight_unit_txt);
			holder.contextMnuBtn = (ImageButton) view.findViewById(R.id.cglimit_ctxt_button);
			view.setTag(holder);
		}
		final ViewHolder holder = (ViewHolder) view.getTag();
		final CgLimit limit = getItem(position);

		// Points are shown counting from 1, as the graph's bullets number them.
		holder.rankTxt.setText(Integer.toString(limit.getRank() + 1));

		if (plane.getMomentUnit() == MomentUnit.KG_M) {
			holder.armUnitTxt.setText(R.string.mm);
			holder.weightUnitTxt.setText(R.string.kg);
			holder.armFld.setText(String.format(Locale.getDefault(), "%.0f", limit.getArm()));
		} else {
			holder.armUnitTxt.setText(R.string.in);
			holder.weightUnitTxt.setText(R.string.lb);
			holder.armFld.setText(String.format(Locale.getDefault(), "%.1f", limit.getArm()));
		}
		holder.weightFld.setText(String.format(Locale.getDefault(), "%.0f", limit.getWeight()));

		holder.armFld.setTag(limit);
		holder.weightFld.setTag(limit);
		holder.armFld.setOnClickListener(numbersOnClickListener);
		holder.weightFld.setOnClickListener(numbersOnClickListener);

		// The first and last points stay in place (PlaneCgLimitsFragment.moveLimit only moves
		// between inner positions), an envelope keeps at least three points, and a point is
		// inserted between this one and the next.
		final int count = getCount();
		final boolean allowOrderUp = position >= 2 && position < count - 1;
		final boolean allowOrderDown = position >= 1 && position < count - 2;
		final boolean allowInsertBelow = position < count - 1;
		final boolean allowDelete = count > 3;

		holder.contextMnuBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.showPopupMenu(v, limit, allowDelete, allowInsertBelow, allowOrderUp, allowOrderDown);
			}
		});

		return view;
	}

	private static final class ViewHolder {
		TextView rankTxt;
		EditText armFld;
		TextView armUnitTxt;
		EditText weightFld;
		TextView weightUnitTxt;
		ImageButton contextMnuBtn;
	}

	/**
	 * Shared by the arm and weight fields of every row; the field's tag gives the point that is
	 * written to, then the fragment redraws its graph.
	 */
	private OnClickListener numbersOnClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			final EditText edit = (EditText) v;
			final boolean isArm = v.getId() == R.id.cglimit_arm_fld;
			// Arms may be negative and take a decimal in inches; weights are whole and positive.
			final boolean allowDecimals = isArm && plane.getMomentUnit() == MomentUnit.LB_IN;
			final String message;
			if (isArm) {
				message = context.getString(plane.getMomentUnit() == MomentUnit.KG_M ? R.string.mm : R.string.in);
			} else {
				message = context.getString(plane.getMomentUnit() == MomentUnit.KG_M ? R.string.kg : R.string.lb);
			}

			NumberPickerBuilder numPickerBuilder = new NumberPickerBuilder()
			.setFragmentManager(((EditPlaneActivity) context).getSupportFragmentManager())
			.setStyleResId(R.style.BetterPickersDialogFragment)
			.setPlusMinusVisibility(isArm ? View.VISIBLE : View.GONE)
			.setDecimalVisibility(allowDecimals ? View.VISIBLE : View.GONE)
			.setLabelText(message).setMinNumber(isArm ? -100000 : 0)
			.setMaxNumber(100000)
			.addNumberPickerDialogHandler(new NumberPickerDialogHandler() {
				@Override
				public void onDialogNumberSet(int reference, int number,
						double decimal, boolean isNegative, double fullNumber) {
					float value = (float) fullNumber;
					edit.setText(String.format(allowDecimals ? "%.1f" : "%.0f", fullNumber));
					CgLimit limit = (CgLimit) edit.getTag();
					if (isArm) {
						limit.setArm(value);
					} else {
						limit.setWeight(value);
					}
					fragment.updateWbGraph();
				}
			});
			numPickerBuilder.show();
		}
	};
}
