/*
 * Renders the legs of a flight plan as list rows: waypoint symbol, name, bearing, distance, time
 * en route, ETA, and optional altitude and comment blocks. Rows before, at and after currentLegIdx
 * get different text colors. The current row shows live values from the Navigation object instead
 * of the leg's stored values. The hasVNav and isEditing flags, set by the owner, switch the
 * altitude blocks and the per-row actions button. A shared-preferences listener keeps showComments
 * in step with the settings file.
 */
package com.zalrito.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalrito.FARootActivity;
import com.zalrito.R;
import com.zalrito.graphics.Symbol;
import com.zalrito.navigation.FALocation;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.utils.UtilFormatter;
import com.ixvovo.commons.log.Log;

import org.apache.commons.lang3.ArrayUtils;

public class FMSAdapter extends ArrayAdapter<Leg> {

    // =================================================================================================================
    // Accessors
    // =================================================================================================================
    public boolean hasVNav() { return hasVNav; }
    public void setHasVNav(boolean _hasVNav) { hasVNav = _hasVNav; }
    public boolean isEditing() { return isEditing; }
    public void setEditing(boolean _isEditing) { isEditing = _isEditing; }

    /**
     * Rows with a lower index are colored as past legs and rows with a higher index as upcoming
     * legs. Only this row reads its bearing, distance and ETE from navigation.
     */
    public int getCurrentLegIdx() { return currentLegIdx; }
    public void setCurrentLegIdx(int _currentLegIdx) { currentLegIdx = _currentLegIdx; }

    /**
     * Until a Navigation is set, the current row falls back to the leg's own bearing, distance and
     * ETE.
     */
    public void setNavigation(Navigation _navigation) { navigation = _navigation; }

    public int getLayoutId() { return layoutId; }
    /**
     * Takes effect for newly inflated rows only; getView reuses any convertView whatever layout it
     * came from.
     */
    public void setLayoutId(int _layoutId) { layoutId = _layoutId; }

    // =================================================================================================================
    // Constructor(s)
    // =================================================================================================================
    public FMSAdapter(Context context) {
        // The layout passed here is not what getView inflates; getView inflates layoutId itself.
        super(context, R.layout.fms_item, R.id.fmsItemPtName);

        // showComments is read once here and then updated only by prefChangeListener.
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.prefs_filename), 0);
        showComments = settings.getBoolean(context.getString(R.string.pref_key_fms_show_comments), false);
        this.context = context;
        // SharedPreferences keeps listeners only weakly, so the listener is held in a field. That
        // field is initialized before this constructor body runs, so it is non-null at
        // registration.
        settings.registerOnSharedPreferenceChangeListener(prefChangeListener);
    }

    // =================================================================================================================
    // ArrayAdapter(s)
    // =================================================================================================================
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row keeps its old colors and visibilities, so every branch below sets each
        // value it touches.
        if ( view == null ) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutId, null);
        }

        Leg leg = getItem(position);
        // This call must run before the alert coloring below. It resets every TextView to its
        // position color, so a recycled row does not keep a previous row's alert color, and the
        // alert colors then override it.
        setPositionColor(view, position);

        // The overAltitude text view might need to display in a different color
        if ( leg.getVNavAlert() == 1 ||
             (leg.getConstrainedToAltitude() != 0) && (leg.getToAltitude() == 0)) {
            // The condition reads as alert 1, or (constrained altitude set and no to-altitude).
            // Alert 1 colors the over-altitude text firebrick; the other case colors it dark gray.
            int txtColor;
            if (leg.getVNavAlert() == 1)
                txtColor = getContext().getResources().getColor(R.color.firebrick);
            else
                txtColor = getContext().getResources().getColor(R.color.darkgray);

            TextView overAltTxt = (TextView)view.findViewById(R.id.fmsItemOverAlt);
            if (overAltTxt != null) {
                overAltTxt.setTextColor(txtColor);
            }
            TextView overAltUnitTxt = (TextView)view.findViewById(R.id.fmsItemOverAltUnit);
            if (overAltUnitTxt != null) {
                overAltUnitTxt.setTextColor(txtColor);
            }
        }
        // The leg altitude and its unit of measure might need to display in a different color
        if ((leg.getVNavAlert() == 2) ||  (leg.getVNavAlert() == 3)) {
            // Alerts 2 and 3 color the leg altitude and its unit instead of the over-altitude
            // text.
            TextView legAltTxt = (TextView)view.findViewById(R.id.fmsItemLegAlt);
            if (legAltTxt != null) {
                legAltTxt.setTextColor(getContext().getResources().getColor(R.color.firebrick));
            }
            TextView legAltUnitTxt = (TextView)view.findViewById(R.id.fmsItemLegAltUnit);
            if (legAltUnitTxt != null) {
                legAltUnitTxt.setTextColor(getContext().getResources().getColor(R.color.firebrick));
            }
        }

        Symbol symbol = (Symbol)view.findViewById(R.id.fmsItemPtTypeSymbol);
        if ( symbol != null ) {
            symbol.setSymbol(leg.getTo().getType());
        }
        TextView txt = (TextView)view.findViewById(R.id.fmsItemPtName);
        if ( txt != null ) {
            txt.setText(leg.getTo().getName());
        }
        txt = (TextView)view.findViewById(R.id.fmsItemPtDesc);
        if ( txt != null ) {
            txt.setText(leg.getTo().getDescription());
        }
        txt = (TextView)view.findViewById(R.id.fmsItemBearingTo);
        if ( txt != null ) {
            float bearing;
            // The current leg shows live bearing, distance and ETE from navigation; every other
            // row shows the leg's planned values.
            if (( position == currentLegIdx ) && (navigation != null)) {
                bearing = navigation.getBearingToNext();
            } else {
                bearing = leg.getLegBearing();
            }
            // The bearing is rounded to a whole number in a 3-wide field; 7.6 becomes "  8"
            // followed by the unit string.
            txt.setText(String.format("%3.0f%s", bearing, getContext().getString(R.string.bearing_gauge_unit)));
        }
        txt = (TextView)view.findViewById(R.id.fmsItemDistTo);
        if ( txt != null ) {
            double dist;
            if ((position == currentLegIdx) && (navigation != null)) {
                dist = navigation.getDistanceToNext();
            } else {
                dist = leg.getDistance();
            }
            // For example, 12.345 is formatted as " 12.3".
            txt.setText(String.format("%5.1f", dist));
        }
        txt = (TextView)view.findViewById(R.id.fmsItemDistanceUnit);
        if ( txt != null ) {
            txt.setText(FALocation.getDispayedDistanceUnit());
        }
        txt = (TextView)view.findViewById(R.id.fmsItemEte);
        if ( txt != null ) {
            long time;
            if (( position == currentLegIdx ) && (navigation != null)) {
                time = navigation.getEstTimeEnRoute();
            } else {
                time = leg.getEte();
            }
            txt.setText(UtilFormatter.formatEte(time));
        }
        txt = (TextView)view.findViewById(R.id.fmsItemEta);
        if ( txt != null ) {
            txt.setText(UtilFormatter.formatEta(leg.getEta()));
        }
        ViewGroup altitudeBlock = (ViewGroup)view.findViewById(R.id.fmsItemAltitudeBlock);
        // The altitude block is looked up without a null check, so every layout used with this
        // adapter must contain it.
        if ( hasVNav ) {
            altitudeBlock.setVisibility(View.VISIBLE);
            txt = (TextView)view.findViewById(R.id.fmsItemLegAlt);
            if ( txt != null ) {
                txt.setText(String.format("%d", leg.getCruiseAltitude()));
            }
            txt = (TextView)view.findViewById(R.id.fmsItemLegAltUnit);
            if ( txt != null ) {
                txt.setText(FALocation.getDispayedAltitudeUnit());
            }
        } else {
            altitudeBlock.setVisibility(View.GONE);
        }
        ViewGroup toAltitudeBlock = (ViewGroup)view.findViewById(R.id.fmsItemAltOverBlock);
        if ( toAltitudeBlock != null ) {
            // Calculate MEA
            int mea = 0;
            // A stored to-altitude takes priority; otherwise the constrained altitude is rounded
            // down to the hundred, so 4570 gives 4500 through integer division.
            if (leg.getToAltitude() != 0) {
            	mea = leg.getToAltitude();
            } else if (leg.getConstrainedToAltitude() != 0) {
            	mea = (leg.getConstrainedToAltitude() / 100) * 100; // Round down
            }
            // Show MEA, if available and different from current altitude
            if ( hasVNav && ( mea != 0 ) && mea != leg.getCruiseAltitude() ) {
                // The block appears only with VNav on, a non-zero value, and a value different
                // from the cruise altitude.
                toAltitudeBlock.setVisibility(View.VISIBLE);
                txt = (TextView)view.findViewById(R.id.fmsItemOverAlt);
                if ( txt != null ) {
                    txt.setText(String.format("%d", mea));
                }
                txt = (TextView)view.findViewById(R.id.fmsItemOverAltUnit);
                if ( txt != null ) {
                    txt.setText(FALocation.getDispayedAltitudeUnit());
                }
                Symbol overSymbol = (Symbol)view.findViewById(R.id.fmsItemAltOverSymbol);
                // The symbol is chosen by comparing the leg's to-altitude, not mea, with the
                // cruise altitude.
                if (leg.getToAltitude() > leg.getCruiseAltitude()) {
                	overSymbol.setSymbol(6);
                } else {
                	overSymbol.setSymbol(7);
                }
            } else {
                toAltitudeBlock.setVisibility(View.GONE);
            }
        }
        txt = (TextView)view.findViewById(R.id.fmsItemCommentsLbl);
        if ( txt != null ) {
            // Comments are hidden when the preference is off and no editing is in progress, or
            // when the leg has none. Either the preference or editing mode alone is enough to show
            // existing comments.
            if ((!showComments) && (!isEditing) || (leg.getComments() == null || leg.getComments().size() <= 0)) {
                txt.setVisibility(View.GONE);
            } else {
                txt.setVisibility(View.VISIBLE);
                StringBuilder sb = new StringBuilder();
                // Each comment gets a "> " prefix, and comments are joined by newlines, so
                // ["A","B"] shows as "> A\n> B".
                for (int i = 0; i < leg.getComments().size(); i++) {
                    if (i > 0) {
                        sb.append("\n");
                    }
                    sb.append("> ");
                    sb.append(leg.getComment(i));
                }
                txt.setText(sb.toString());
            }
        }
        ImageButton actionsBtn = (ImageButton)view.findViewById(R.id.fmsItemActionsBtn);
        if ((isEditing) && (actionsBtn != null)) {
            // Below API 11 the actions button is hidden during editing. When not editing, its
            // visibility is left as the layout or a recycled row had it.
            if (Build.VERSION.SDK_INT >= 11) {
                // Enlarge the clickable area of the actions button
                parent.post(getTouchDelegateAction(view, actionsBtn, 50, 50, 50, 50));
                // The tag carries the row position into the click handler and the context-menu
                // code. The cast requires the adapter's context to be a FARootActivity.
                actionsBtn.setTag(Integer.valueOf(position));
                ((FARootActivity) context).registerForContextMenu(actionsBtn);
                actionsBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v(FMSAdapter.this, "FMS edit actions button clicked (position = %s)...", (Integer) v.getTag());
                        v.showContextMenu();
                    }
                });
            } else {
                actionsBtn.setVisibility(View.GONE);
            }
        }
        // Setup the spacer if this is the last item
        View spacer = view.findViewById(R.id.fmsItemBottomSpacer);
        if ( spacer != null ) {
            // Only the last row shows the bottom spacer; every other row hides it again, since
            // rows are recycled.
            if ( position == (getCount() - 1) ) {
                spacer.setVisibility(View.VISIBLE);
            } else {
                spacer.setVisibility(View.GONE);
            }
        }
        return view;
    }

    // =================================================================================================================
    // Private Methods
    // =================================================================================================================
    private void setPositionColor(View view, int position) {
        // TextViews with these ids get the "hi" variant of the position color; all other TextViews
        // get the plain variant.
        int[] highColorTxtViews = new int[] {R.id.fmsItemBearingTo, R.id.fmsItemDistTo, R.id.fmsItemLegAlt,
                R.id.fmsItemOverAlt, R.id.fmsItemEta, R.id.fmsItemEte, R.id.fmsItemCommentsLbl };
        int colorId, highColorId;

        // With the default currentLegIdx of -1, every row takes the next-leg colors.
        if ( position < currentLegIdx ) {
            colorId = R.color.fms_past_leg_text_color;
            highColorId = R.color.fms_past_leg_text_hi_color;
        } else if ( position == currentLegIdx ) {
            colorId = R.color.fms_cur_leg_text_color;
            highColorId = R.color.fms_cur_leg_text_hi_color;
        } else {
            colorId = R.color.fms_next_leg_text_color;
            highColorId = R.color.fms_next_leg_text_hi_color;
        }
        // Walks the whole view tree depth-first, so nested TextViews at any depth are colored.
        // Views that are neither TextViews nor ViewGroups are skipped.
        if ( view instanceof TextView ) {
            if (ArrayUtils.indexOf(highColorTxtViews, view.getId()) == -1) {
                ((TextView)view).setTextColor(getContext().getResources().getColorStateList(colorId));
            } else {
                ((TextView)view).setTextColor(getContext().getResources().getColorStateList(highColorId));
            }
        } else if ( view instanceof ViewGroup ) {
            ViewGroup vg = (ViewGroup)view;
            for ( int i = 0; i < vg.getChildCount(); i++ ) {
                setPositionColor(vg.getChildAt(i), position);
            }
        }
    }

    /**
     * Returned as a Runnable and posted to the parent so it runs after layout. By then getHitRect
     * reports the button's laid-out bounds within the row.
     */
    private static Runnable getTouchDelegateAction(final View parent, final View delegate, final int topPadding,
                                                   final int bottomPadding, final int leftPadding, final int rightPadding) {
        return new Runnable() {
            public void run() {
                Rect r = new Rect();
                delegate.getHitRect(r);
                // Negative paddings are clamped to 0, so the touch area only grows. For example, a
                // hit rect (100,20,140,60) with 50 on every side becomes (50,-30,190,110).
                r.top -= Math.max(0, topPadding);
                r.bottom += Math.max(0, bottomPadding);
                r.left -= Math.max(0, leftPadding);
                r.right += Math.max(0, rightPadding);
                TouchDelegate touchDelegate = new TouchDelegate(r ,delegate);
                // A view holds a single TouchDelegate, so this replaces any delegate the row
                // already had.
                parent.setTouchDelegate(touchDelegate);
            }
        };
    }


    // =================================================================================================================
    // Fields
    // =================================================================================================================
    private Context context;
    private Navigation navigation;
    /**
     * -1 marks no current leg; no position equals it, so no row uses live navigation values.
     */
    private int currentLegIdx = -1;
    private boolean hasVNav = false;
    private boolean showComments = false;
    private boolean isEditing = false;
    private int layoutId = R.layout.fms_item;

    /**
     * Reacts only to the show-comments key and updates the flag without refreshing the list, so
     * visible rows change on their next getView.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ( key.equals(context.getString(R.string.pref_key_fms_show_comments))) {
                showComments = sharedPreferences.getBoolean(key, false);
            }
        }
    };

}
