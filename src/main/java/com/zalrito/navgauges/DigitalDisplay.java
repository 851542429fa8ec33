/*
 * A compound gauge that shows one value, with an optional title and unit, in three TextViews
 * inflated from a layout resource. Each constructor inflates that layout into this view and then
 * runs init, which reads the XML attributes, settles on a data kind and unit, and draws a zero
 * value in the chosen format. Values then arrive through the FANavigationGauge setters, which pick
 * a normal or a "large" format by comparing the value with largeValueTreshold. setShowAlert swaps
 * text appearances, and onMeasure rewrites the RelativeLayout rules to match which texts are
 * visible.
 */
package com.zalrito.navgauges;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrito.R;
import com.zalrito.navigation.FALocation;
import com.ixvovo.commons.log.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Digital display.
 */
public class DigitalDisplay extends RelativeLayout implements FANavigationGauge {

    /**
     * Kinds of data the gauge can show, each tied to the integer id used by the displayedData XML
     * attribute; the id comes back in init through fromId.
     */
    public static enum DisplayedData {
        UNSET(-1), DISTANCE(1), ALTITUDE(2), SPEED(3), OTHER(0);
        int id;
        DisplayedData(int id){
            this.id = id;
        }
        /**
         * Linear search over the constants; an id that matches none throws
         * IllegalArgumentException, which init does not catch, so a bad XML value fails
         * construction.
         */
        static DisplayedData fromId(int id){
            for(DisplayedData f : DisplayedData.values()) {
                if(f.id == id) return f;
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * Numeric defaults are the width and precision spliced between "%" and the conversion letter:
     * "5.1" becomes "%5.1f" and "3" becomes "%3d". Time defaults are SimpleDateFormat patterns.
     */
    private static String DEFAULT_DBLE_FRMT = "5.1";
    private static String DEFAULT_LONG_FRMT = "3";
    private static String DEFAULT_TIME_FRMT = "HH:mm:ss";
    private static String DEFAULT_LRG_DBLE_FRMT = "4.";
    private static String DEFAULT_LRG_LONG_FRMT = "5";
    private static String DEFAULT_LRG_TIME_FRMT = "K'h'mm";
    private static double DEFAULT_LRG_DBLE_TRESH = 100.0;
    private static long DEFAULT_LRG_TIME_TRESH = DateUtils.HOUR_IN_MILLIS;

    private RelativeLayout mainLayout = null;
    private TextView valueTxt = null;
    private TextView titleTxt = null;
    private TextView unitTxt = null;
    private String unit = null;
    private DisplayedData displayedData;
    private String title = null;
    private String valueFormat = null;
    private String largeValueFormat = null;
    /**
     * Starts at Double.MAX_VALUE, so finite values keep the normal format until the
     * large_value_treshold attribute sets a threshold.
     */
    private double largeValueTreshold = Double.MAX_VALUE;
    /**
     * A value of -1 means the appearance was not given in XML; setShowAlert refuses to switch
     * unless all four appearance ids are set.
     */
    private int valueTxtAppearance = -1;
    private int unitTxtAppearance = -1;
    private int alertValueTxtAppearance = -1;
    private int alertUnitTxtAppearance = -1;
    private ArrayList<String> displayedFields;
    private boolean showAlert = false;
    private boolean showUnitInValue = false;
    private boolean showUnitInTitle = false;
    private boolean valueIsTime = false;
    /**
     * Built on the first setTimeValue call and then reused, so changes to the formats or to
     * valueIsTime after that call do not reach them.
     */
    private SimpleDateFormat dteFrmt;
    private SimpleDateFormat lrgDteFrmt;

    /**
     * Instantiates a new digital display.
     */
    public DigitalDisplay(Context context) {
        super(context);
        // The layout is inflated into this view before init so that the findViewById calls in init
        // can find the child TextViews.
        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        factory.inflate(R.layout.digital_display, this);
        init(context, null);
    }

    /**
     * Instantiates a new digital display.
     *
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public DigitalDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        factory.inflate(R.layout.digital_display, this);
        init(context, attrs);
    }

    /**
     * Instantiates a new digital display.
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     * @param defStyle
     *            the def style
     */
    public DigitalDisplay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        factory.inflate(R.layout.digital_display, this);
        init(context, attrs);
    }

    /**
     * Checks if is show alert.
     *
     * @return true, if is show alert
     */
    public boolean isShowAlert() {
        return showAlert;
    }

    /**
     * Sets the show alert. Uses alert appearances if defined in xml. If they were not, issues a error message and
     * ignores the call
     *
     * @param showAlert
     *            the new show alert
     */
    public void setShowAlert(boolean showAlert) {
        // Switching needs both the normal and the alert appearances, because the same call also
        // restores the normal ones when showAlert is false.
        if (alertUnitTxtAppearance == -1 || alertValueTxtAppearance == -1 || valueTxtAppearance == -1
                || unitTxtAppearance == -1) {
            Log.e(this, "Trying to set/unset showAlert, but text apperances is not set... Ignoring.");
            return;
        }
        this.showAlert = showAlert;
        valueTxt.setTextAppearance(getContext(), (showAlert) ? alertValueTxtAppearance : valueTxtAppearance);
        unitTxt.setTextAppearance(getContext(), (showAlert) ? alertUnitTxtAppearance : unitTxtAppearance);
    }

    /**
     * Allows for manually setting displayed fields (like nextwpt.distance, ppos.speed, ...)
     * Will overwrite the xml attribute
     *
     * @param displayedFields the displayedFields to set
     */
    public void setDisplayedFields(ArrayList<String> displayedFields) {
        this.displayedFields = displayedFields;
    }

    /**
     * Allows for manually setting displayed fields (like nextwpt.distance, ppos.speed, ...)
     * Will overwrite the xml attribute.
     * Convenience wrapper for {@link #setDisplayedFields(ArrayList)}
     *
     * @param displayedFields the displayedFields to set
     * @see #setDisplayedFields(ArrayList)
     */
    public void setDisplayedFields(String[] displayedFields) {
        // Copies the array into a fresh list; a null array leaves an empty list, not null.
        this.displayedFields = new ArrayList<String>();
        if (displayedFields != null) {
            for (String item : displayedFields) {
                this.displayedFields.add(item);
            }
        }
    }


    /**
     * A hint of what kind of data will be displayed.
     * A {@link DisplayedData#DISTANCE}, {@link DisplayedData#ALTITUDE} or {@link DisplayedData#SPEED} has a auto-adjusted unit value if {@link #autoSetUnit()} is called
     * @see DisplayedData
     * @see #autoSetUnit()
     */
    public DisplayedData getDisplayedData() {
        return displayedData;
    }

    /**
     * @see #getDisplayedData()
     * @param displayedData
     */
    public void setDisplayedData(DisplayedData displayedData) {
        this.displayedData = displayedData;
    }

    /**
     * Whether time values are formatted in UTC
     */
    public boolean getValueIsTime() {
        return valueIsTime;
    }

    /**
     * @param val true to format time values in UTC, false otherwise
     */
    public void setValueIsTime(boolean val) {
        valueIsTime = val;
    }

    /**
     * {@inheritDoc}
     * @see FANavigationGauge#setDoubleValue(String, double)
     */
    @Override
    public void setDoubleValue(String valueName, double value) {
        String format;
        // A long can reach this branch only once the threshold is finite. Below it, 12.34 with the
        // default "5.1" becomes "%5.1f%s" and shows " 12.3", padded to width 5.
        if (value >= largeValueTreshold) {
            if (largeValueFormat != null) {
                format = largeValueFormat;
            } else {
                format = DEFAULT_LRG_DBLE_FRMT;
            }
        } else {
            if (valueFormat != null) {
                format = valueFormat;
            } else {
                format = DEFAULT_DBLE_FRMT;
            }
        }

        try {
            // The unit is appended to the number only when showUnitInValue is set; a malformed
            // format throws inside String.format and the catch shows "#ERR#" instead.
            valueTxt.setText(String.format("%" + format + "f%s", value, showUnitInValue && unit != null ? unit : ""));
        } catch (Exception e) {
            Log.e(this, "Unable to format decimal value using valueFormat \"%s\"", valueFormat != null ? valueFormat : DEFAULT_DBLE_FRMT);
            valueTxt.setText("#ERR#");
        }
    }

    /**
     * {@inheritDoc}
     * @see FANavigationGauge#setLongValue(String, long)
     */
    @Override
    public void setLongValue(String valueName, long value) {
        String format;
        // The long is widened to double for the comparison, so the same threshold attribute serves
        // both numeric setters.
        if (value >= largeValueTreshold) {
            if (largeValueFormat != null) {
                format = largeValueFormat;
            } else {
                format = DEFAULT_LRG_LONG_FRMT;
            }
        } else {
            if (valueFormat != null) {
                format = valueFormat;
            } else {
                format = DEFAULT_LONG_FRMT;
            }
        }
        try {
            // With the default "3", the value 7 becomes "%3d%s" and shows "  7".
            valueTxt.setText(String.format("%" + format + "d%s", value, showUnitInValue && unit != null ? unit : ""));
        } catch (Exception e) {
            Log.e(this, "Unable to format integer value using valueFormat \"%s\"", valueFormat != null ? valueFormat : DEFAULT_LONG_FRMT);
            valueTxt.setText("#ERR#");
        }
    }

    /**
     * {@inheritDoc}
     * @see FANavigationGauge#setStringValue(String, String)
     */
    @Override
    public void setStringValue(String valueName, String value) {
        // strings are not displayed
    }

    /**
     * {@inheritDoc}
     * @see FANavigationGauge#setTimeValue(String, long)
     */
    @Override
    public void setTimeValue(String valueName, long updateTime) {
        try {
            // Both formatters use UTC only if valueIsTime was true when they were first built;
            // otherwise they use the default time zone.
            if (dteFrmt == null) {
                dteFrmt = new SimpleDateFormat(valueFormat!= null ? valueFormat : DEFAULT_TIME_FRMT);
                if (valueIsTime) {
                    dteFrmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
            }
            if (lrgDteFrmt == null) {
                lrgDteFrmt = new SimpleDateFormat(largeValueFormat != null ? largeValueFormat : DEFAULT_LRG_TIME_FRMT);
                if (valueIsTime) {
                    lrgDteFrmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
            }

            // The threshold is compared with whole seconds. With a threshold of 3600 and UTC
            // formatting, 5400000 ms (5400 s) picks the large format, and "K'h'mm" shows "1h30".
            // With the default threshold the normal format is always chosen.
            SimpleDateFormat frmt = ((updateTime / 1000) <= largeValueTreshold)? dteFrmt : lrgDteFrmt;
            valueTxt.setText(frmt.format(new Date(updateTime)));
        } catch (Exception e) {
            Log.e(this, "Unable to format time value (as long) using valueFormat \"%s\"", valueFormat != null ? valueFormat : DEFAULT_TIME_FRMT);
            valueTxt.setText("#ERR#");
        }
    }

    /**
     * {@inheritDoc}
     * @see FANavigationGauge#setTimeValue(String, Time)
     */
    @Override
    public void setTimeValue(String valueName, Time updateTime) {
        // Converts to epoch milliseconds and reuses the long overload; passing true makes toMillis
        // ignore the daylight-saving flag of the Time.
        setTimeValue(valueName, updateTime.toMillis(true));
    }

    /**
     * {@inheritDoc}
     * @see FANavigationGauge#setObjectValue(String, Object)
     */
    @Override
    public void setObjectValue(String valueName, Object value) {
        // object values are not displayed
    }

    /**
     * {@inheritDoc}
     * @see FANavigationGauge#setBooleanValue(String, boolean)
     */
    @Override
    public void setBooleanValue(String valueName, boolean val) {
        // boolean values are not displayed
    }

    /**
     * {@inheritDoc}
     * @see FANavigationGauge#getDisplayedFields()
     */
    @Override
    public ArrayList<String> getDisplayedFields() {
        return displayedFields;
    }

    /**
     * {@inheritDoc}
     * @see FANavigationGauge#setError(String)
     */
    @Override
    public void setError(String valueName) {
        // The value name is ignored; the single value text shows the error marker.
        valueTxt.setText("#ERR#");
    }


    /**
     * {@inheritDoc}
     * this does nothing.
     * @see FANavigationGauge#showFlag(int)
     */
    @Override
    public void showFlag(int flage) {
        // this has nothing to show
    }

    /**
     * Inits the view. Reads all the ui-xml attributes and gets the unique values like displayedFields from the XML
     *
     * @param context
     * @param attrs
     */
    private void init(Context context, AttributeSet attrs) {
        // Records what valueFormat parses as: -1 means no format was given, 0 a float, 1 an
        // integer, and 2 anything else, taken as a time pattern. It chooses the setter used for
        // the first render.
        int fmtType = -1;
        displayedFields = new ArrayList<String>();

        mainLayout = (RelativeLayout) findViewById(R.id.digiGaugeLyt);
        valueTxt = (TextView) findViewById(R.id.digiGaugeValueTxt);
        titleTxt = (TextView) findViewById(R.id.digiGaugeTitleTxt);
        unitTxt = (TextView) findViewById(R.id.digiGaugeUnitTxt);
        if (mainLayout != null) {
            mainLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        if (valueTxt != null) {
            valueTxt.setBackgroundColor(Color.TRANSPARENT);
        }
        // Unlike the value text and layout, the title and unit texts are used without a null
        // check, so the inflated layout must contain them.
        titleTxt.setBackgroundColor(Color.TRANSPARENT);
        unitTxt.setBackgroundColor(Color.TRANSPARENT);
        valueTxt.setSingleLine(true);
        titleTxt.setSingleLine(true);
        unitTxt.setSingleLine(true);
        // Placeholder title. It stays when no attributes are passed; with attributes it is
        // replaced, or hidden when the title attribute is missing or empty.
        titleTxt.setText("Speed");
        // In the layout editor each text gets a debug frame so its bounds are visible.
        if (isInEditMode()) {
            valueTxt.setBackgroundResource(R.drawable.debug_frame);
            titleTxt.setBackgroundResource(R.drawable.debug_frame);
            unitTxt.setBackgroundResource(R.drawable.debug_frame);
        }
        setDisplayedData(DisplayedData.UNSET);


        // Everything below needs an AttributeSet, so a view created from code keeps the defaults
        // and gets no initial value render.
        if (context != null && attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DigitalDisplay);
            valueTxtAppearance = a.getResourceId(R.styleable.DigitalDisplay_value_text_appearance, -1);
            if (valueTxtAppearance != -1) {
                valueTxt.setTextAppearance(context, valueTxtAppearance);
            }
            int txtAppearance = a.getResourceId(R.styleable.DigitalDisplay_title_text_appearance, -1);
            if (txtAppearance != -1) {
                titleTxt.setTextAppearance(context, txtAppearance);
            }
            unitTxtAppearance = a.getResourceId(R.styleable.DigitalDisplay_unit_text_appearance, -1);
            if (unitTxtAppearance != -1) {
                unitTxt.setTextAppearance(context, unitTxtAppearance);
            }
            alertUnitTxtAppearance = a.getResourceId(R.styleable.DigitalDisplay_alert_unit_text_appearance, -1);
            alertValueTxtAppearance = a.getResourceId(R.styleable.DigitalDisplay_alert_value_text_appearance, -1);

            title = a.getString(R.styleable.DigitalDisplay_title);
            if (title == null || title.length() == 0) {
                titleTxt.setVisibility(View.GONE);
            } else {
                titleTxt.setText(title);
            }

            unit = a.getString(R.styleable.DigitalDisplay_unit);
            // An unknown id throws here through fromId; a missing attribute falls back to UNSET.
            displayedData = DisplayedData.fromId(a.getInt(R.styleable.DigitalDisplay_displayedData, DisplayedData.UNSET.id));
            // guess the displayed data from the unit text
            if (displayedData == DisplayedData.UNSET && unit != null) {
                if (unit.equals(context.getString(R.string.nm_distance_gauge_unit))) {
                    displayedData = DisplayedData.DISTANCE;
                } else if (unit.equals(context.getString(R.string.kts_speed_gauge_unit))) {
                    displayedData = DisplayedData.SPEED;
                } else if (unit.equals(context.getString(R.string.ft_altitude_gauge_unit))) {
                    displayedData = DisplayedData.ALTITUDE;
                }
            }
            // For DISTANCE, ALTITUDE or SPEED this replaces the XML unit with the one FALocation
            // reports, so the text set just below shows the adjusted unit.
            autoSetUnit();
            Log.v(this, "Displayed data %s as %s", displayedData, unit == null ? "#UNSET": unit);
            unitTxt.setText(unit == null ? "" : unit);
            valueFormat = a.getString(R.styleable.DigitalDisplay_value_format);
            largeValueFormat = a.getString(R.styleable.DigitalDisplay_large_value_format);
            // The threshold is read as an integer, though the field is a double and is compared
            // with seconds in setTimeValue.
            if (a.hasValue(R.styleable.DigitalDisplay_large_value_treshold)) {
                largeValueTreshold = a.getInteger(R.styleable.DigitalDisplay_large_value_treshold, 0);
            }

            // "3" parses as an int, so the gauge is treated as a long gauge. "5.1" fails as an int
            // but parses as a float, so it is a double gauge. "HH:mm" fails both and is treated as
            // a time pattern.
            if (valueFormat != null) {
                try {
                    Integer.parseInt(valueFormat);
                    fmtType = 1;
                } catch (NumberFormatException e) {
                    try {
                        Float.parseFloat(valueFormat);
                        fmtType = 0;
                    } catch (NumberFormatException e1) {
                        fmtType = 2;
                    }
                }
            }

            String tmp = a.getString(R.styleable.DigitalDisplay_displayed_field);
            if (tmp != null) {
                displayedFields.add(tmp);
            }
            showUnitInValue = a.getBoolean(R.styleable.DigitalDisplay_show_unit, showUnitInValue);
            showUnitInTitle = a.getBoolean(R.styleable.DigitalDisplay_show_unit_in_title, false);
            valueIsTime = a.getBoolean(R.styleable.DigitalDisplay_is_time, false);

            // Uses the unit after autoSetUnit; a title "Alt" with unit "ft" becomes "Alt(ft)".
            // Only a visible title with a non-empty unit is changed.
            if (showUnitInTitle && titleTxt.getVisibility() == View.VISIBLE && title != null && unit != null && unit.length() != 0) {
                titleTxt.setText(String.format("%s(%s)", title, unit));
            }

            // The separate unit text is hidden whenever the unit already appears in the value or
            // title, or there is no unit to show.
            if (showUnitInValue || showUnitInTitle || unit == null || unit.length() == 0) {
                unitTxt.setVisibility(View.GONE);
            }

            // Pushes the value down below a visible title, by the title's top plus a fifth of the
            // value's line height.
            if (titleTxt.getVisibility() != View.GONE) {
                MarginLayoutParams lp = (MarginLayoutParams) valueTxt.getLayoutParams();
                lp.topMargin = titleTxt.getTop() + valueTxt.getLineHeight()/5;
                valueTxt.setLayoutParams(lp);
            }
            // Renders zero through the setter that matches fmtType, so a bad format shows "#ERR#"
            // right away and a good one shows a formatted placeholder.
            if (fmtType == -1 || fmtType == 0) {
                setDoubleValue("", 0);
            } else if (fmtType == 1) {
                setLongValue("", 0);
            } else {
                setTimeValue("", 0);
            }

            // The TypedArray is recycled only after every attribute has been read.
            if (a != null) {
                a.recycle();
            }

        }
    }


    /**
     * Adjusts the layout rules of the value and unit texts depending on which texts are visible,
     * then measures as usual.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The rules are reapplied on every measure; they are stable, since adding the same rule
        // again overwrites it.
        ViewGroup.LayoutParams myLp = getLayoutParams();
        // With no unit text, a LEFT_OF anchor of 0 removes the value's link to the unit. The value
        // is then pinned to the right edge unless this view wraps its content.
        if (unitTxt.getVisibility() == View.GONE) {
            RelativeLayout.LayoutParams valueLp = (RelativeLayout.LayoutParams) valueTxt.getLayoutParams();
            valueLp.addRule(RelativeLayout.LEFT_OF, 0);
            valueLp.rightMargin = 0;
            if (myLp.width != LayoutParams.WRAP_CONTENT) {
                valueLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        }

        // With no title, a visible unit and a wrap-content width, the value is set to the left
        // edge and the unit follows it on the right, instead of being pinned to the parent's right
        // edge.
        if (titleTxt.getVisibility() == View.GONE && unitTxt.getVisibility() != View.GONE && myLp.width == LayoutParams.WRAP_CONTENT) {
            RelativeLayout.LayoutParams valueLp = (RelativeLayout.LayoutParams) valueTxt.getLayoutParams();
            valueLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            valueLp.leftMargin = 0;
            valueLp.addRule(RelativeLayout.LEFT_OF, 0);
            RelativeLayout.LayoutParams unitLp = (RelativeLayout.LayoutParams) unitTxt.getLayoutParams();
            unitLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            unitLp.addRule(RelativeLayout.RIGHT_OF, valueTxt.getId());
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    /**
     * Sets the unit according to {@link #getDisplayedData()} and the current location units
     */
    public void autoSetUnit() {
        // Changes only the unit field, not unitTxt, so a caller outside init must update the unit
        // text itself. UNSET and OTHER keep the current unit, and nothing changes in edit mode.
        if (!isInEditMode()) {
            switch (displayedData) {
                case DISTANCE:
                    unit = FALocation.getDispayedDistanceUnit();
                    break;
                case ALTITUDE:
                    unit = FALocation.getDispayedAltitudeUnit();
                    break;
                case SPEED:
                    unit = FALocation.getDispayedSpeedUnit();
                    break;
                default:
                    break;

            }
        }
    }



}
