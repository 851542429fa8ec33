/*
 * Draws a weight-and-balance chart as an Android View: a filled polygon of CG limit points plotted
 * as arm against weight, horizontal MTOW and MLW lines, graduated axes with arrow heads, optional
 * numbered bullets on the limit points, and a path of calculated result points coloured by error
 * state. Callers supply the unit, weights, limits and results through setters; each onDraw first
 * runs calcGraphRect, which recomputes the plot rectangle, axis ranges, origins and scales that
 * armToX, weightToY and every draw method read. Limits are painted before the axes and results
 * last, so later layers sit on top. The setters never call invalidate, so a redraw has to be
 * requested by the caller, and catNLimits must be non-null before the first draw because it is
 * iterated without a check.
 */
package com.zalrito.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.zalrito.R;
import com.zalrito.navigation.CgLimit;
import com.zalrito.navigation.Plane;
import com.zalrito.navigation.PlaneUtils;
import com.zalrito.navigation.Units;
import com.zalrito.navigation.WbCalculator;
import com.ixvovo.commons.graphics.GraphicUtils;
import com.ixvovo.commons.log.Log;

import java.util.List;

public class WeightNBalanceGraph extends View {

	private static float DEFAULT_WIDTH_DP = 320;
	private static float DEFAULT_HEIGHT_DP = 400;
	
	private static float INTERNAL_PADDING_DP = 0;
	private static float AXIS_LINE_WIDTH_DP = 1f;
	private static float AXIS_GRAD_LENGTH_DP = 8f;
	private static float AXIS_ARROW_SIZE_DP = 13.333333f;
	private static float ARROW_HW_RATIO = 1.5f;
	
	private static float LARGE_LABEL_TEXT_SIZE_SP = 16;
	private static float MEDIUM_LABEL_TEXT_SIZE_SP = 14;
	private static float SMALL_LABEL_TEXT_SIZE_SP = 12;
	private static float BULLET_TEXT_SIZE_SP = 18;
	private static float BULLET_SIZE_DP = 26;
	private static float RESULT_LINE_WIDTH_DP = 3;
	private static float RESULT_BULLET_SIZE_DP = 8;
	private static float LIMITS_LINE_WIDTH_DP = 1.5f;

	private static int AXIS_COLOR = R.color.white;
	private static int LABEL_COLOR = R.color.bisque;
	private static int MTOW_COLOR = R.color.darkred;
	private static int MLW_COLOR = R.color.coral;
	private static int LIMITS_STROKE_COLOR = R.color.grey_50pc;
	private static int LIMITS_FILL_COLOR = R.color.grey_80pc;
	private static int BULLET_FILL_COLOR = R.color.darkslategray;
	private static int BULLET_TEXT_COLOR = R.color.white;
	private static int ERROR_RESULT_LINE_COLOR = R.color.darkred;
	private static int OK_RESULT_LINE_COLOR = R.color.forestgreen;
	private static int ERROR_RESULT_BULLET_COLOR = R.color.crimson;
	private static int OK_RESULT_BULLET_COLOR = R.color.limegreen;
	
	private static String MTOW = "MTOW";
	private static String MLW = "MLW";
	

	/**
	 * Ordered corner points of the CG envelope; list order is the polygon's drawing order and also
	 * feeds the axis ranges.
	 */
	private List<CgLimit> catNLimits;
	private boolean editingLimits;
	/**
	 * Calculated points joined in list order; null or empty skips result drawing, but when present
	 * they also widen the axis ranges.
	 */
	private List<WbCalculator.WbGraphPoint> wbResultPoints;
	
	private Units.MomentUnit unit;
	/**
	 * Weights in the same unit as the limit weights, drawn as horizontal lines and always included
	 * in the weight range.
	 */
	private float mtow;
	private float mlw;
	
	private float magnification = 1.0f;
	
	private Paint editModePnt;
	private Paint axisPnt; 
	private Paint labelPnt;
	private Paint mtowPnt;
	private Paint mlwPnt;
	private Paint limitsStrokePnt;
	private Paint limitsFillPnt;
	private Paint bulletFillPnt;
	private Paint bulletTextPnt;
	private Paint resultFillPnt;
	private Paint resultTextPnt;
	private Paint resultLinePnt;
	
	
	
	
	private String weightUnitFormat;
	private String armUnitFormat;
	private String weightAxisLbl;
	private String armAxisLbl;
	/**
	 * Plot geometry rebuilt by calcGraphRect on every draw; armToX, weightToY, drawAxis and
	 * drawLimits all depend on these values being current.
	 */
	private Rect graphRect;
	private float maxArm;
	private float maxWeight;
	private float armScale;
	private float weightScale;
	private float armOrigin;
	private float weightOrigin;
	

	/**
	 * Each constructor sets KG_M before init so that init, in the layout editor, can replace it
	 * with the default plane's unit.
	 */
	public WeightNBalanceGraph(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		unit = Units.MomentUnit.KG_M;
		init();
	}

	public WeightNBalanceGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		unit = Units.MomentUnit.KG_M;
		init();
	}

	public WeightNBalanceGraph(Context context) {
		super(context);
		unit = Units.MomentUnit.KG_M;
		init();
	}
	
	
	
	public Units.MomentUnit getUnit() {
		return unit;
	}

	public void setUnit(Units.MomentUnit unit) {
		this.unit = unit;
	}

	public float getMtow() {
		return mtow;
	}

	public void setMtow(float mtow) {
		this.mtow = mtow;
	}

	public float getMlw() {
		return mlw;
	}

	public void setMlw(float mlw) {
		this.mlw = mlw;
	}

	public List<CgLimit> getCatNLimits() {
		return catNLimits;
	}

	public void setCatNLimits(List<CgLimit> catNLimits) {
		this.catNLimits = catNLimits;
	}

	public boolean isEditingLimits() {
		return editingLimits;
	}

	public void setEditingLimits(boolean editingLimits) {
		this.editingLimits = editingLimits;
	}

	public List<WbCalculator.WbGraphPoint> getWbResultPoints() {
		return wbResultPoints;
	}

	public void setWbResultPoints(List<WbCalculator.WbGraphPoint> wbResultPoints) {
		this.wbResultPoints = wbResultPoints;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Default size is 320 by 400 dp converted to pixels; at density 2 that is 640 by 800 px.
    	int desiredWidth = (int) GraphicUtils.dipToPixels(this.getContext(), DEFAULT_WIDTH_DP);
        int desiredHeight = (int) GraphicUtils.dipToPixels(this.getContext(), DEFAULT_HEIGHT_DP);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width;
        int height;
        // EXACTLY takes the parent's size, AT_MOST caps the default by it and UNSPECIFIED uses the
        // default; for example, AT_MOST 500 px with a 640 px default gives 500.
        if(widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if(widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(desiredWidth, widthSize);
        } else {
            width = desiredWidth;
        }
        if(heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if(heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desiredHeight, heightSize);
        } else {
            height = desiredHeight;
        }

        Log.v(this, "Measured w%d x h%d", width, height);
        
        this.setMeasuredDimension(width, height);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		int pL = this.getPaddingLeft();
		int pT = this.getPaddingTop();
		int pR = this.getPaddingRight();
		int pB = this.getPaddingBottom();
		
		// Content size excludes padding; pL and pT are passed on as the content origin.
		int width = this.getWidth() - (pL + pR);
		int height = this.getHeight() - (pT + pB);
	
		if (this.isInEditMode())
			// Render a surrounding box to verify the precise view bounds
			canvas.drawRect(pL, pT, pL + width, pT + height, editModePnt);

		// Must run before any drawing, since all coordinate conversions read the rectangle and
		// scales it sets.
		calcGraphRect(pL, pT, width, height);

		if (this.isInEditMode())
			// Render graph core substrate
			canvas.drawRect(graphRect, editModePnt);

		drawLimits(canvas);
		drawAxis(canvas);
		
		// Numbered bullets only appear while limits are being edited, drawn above the axes and
		// below the results.
		if (this.editingLimits)
			drawBullets(canvas);
		drawWbCalcResult(canvas);
	}

	
	private void init() {
		
		// In the layout editor no caller sets data, so a default plane's limits, weights and unit
		// are loaded for the preview to render.
		if (this.isInEditMode()) {
			Plane p = new Plane();
			this.catNLimits = PlaneUtils.getDefaultCgLimits(getContext(), p);
			this.mtow = p.getMtow();
			this.mlw = p.getMlw();
			this.unit = p.getMomentUnit();
		}

		Context ctxt = this.getContext();
		
		editModePnt = new Paint();
		editModePnt.setAntiAlias(true);
		editModePnt.setStyle(Paint.Style.STROKE);
		editModePnt.setStrokeWidth(1);
		editModePnt.setColor(ctxt.getResources().getColor(R.color.darkgray));	
		
		axisPnt = new Paint();
		axisPnt.setAntiAlias(true);
		axisPnt.setStyle(Paint.Style.STROKE);
		axisPnt.setStrokeWidth(GraphicUtils.dipToPixels(this.getContext(), AXIS_LINE_WIDTH_DP));
		axisPnt.setColor(ctxt.getResources().getColor(AXIS_COLOR));	
		axisPnt.setStrokeJoin(Paint.Join.BEVEL);
		
		labelPnt = new Paint();
		labelPnt.setAntiAlias(true);
		labelPnt.setStyle(Paint.Style.STROKE);
		labelPnt.setColor(ctxt.getResources().getColor(LABEL_COLOR));	
		labelPnt.setTextSize(GraphicUtils.spToPixels(this.getContext(), MEDIUM_LABEL_TEXT_SIZE_SP));
		labelPnt.setTypeface(Typeface.MONOSPACE);
		
		mtowPnt = new Paint();
		mtowPnt.setAntiAlias(true);
		mtowPnt.setStyle(Paint.Style.STROKE);
		mtowPnt.setStrokeWidth(GraphicUtils.dipToPixels(this.getContext(), LIMITS_LINE_WIDTH_DP));
		mtowPnt.setColor(ctxt.getResources().getColor(MTOW_COLOR));	
		mtowPnt.setStrokeJoin(Paint.Join.BEVEL);
		mtowPnt.setTextSize(GraphicUtils.spToPixels(this.getContext(), LARGE_LABEL_TEXT_SIZE_SP));
		mtowPnt.setTypeface(Typeface.MONOSPACE);
		
		// The copied paints inherit mtowPnt's stroke width, bevel join, large text size and
		// monospace typeface, changing only colour or style.
		mlwPnt = new Paint(mtowPnt);
		mlwPnt.setColor(ctxt.getResources().getColor(MLW_COLOR));	
		
		limitsStrokePnt = new Paint(mtowPnt);
		limitsStrokePnt.setColor(ctxt.getResources().getColor(LIMITS_STROKE_COLOR));
		
		limitsFillPnt = new Paint(mtowPnt);
		limitsFillPnt.setStyle(Paint.Style.FILL);
		limitsFillPnt.setColor(ctxt.getResources().getColor(LIMITS_FILL_COLOR));
		
		bulletFillPnt = new Paint();
		bulletFillPnt.setAntiAlias(true);
		bulletFillPnt.setStyle(Paint.Style.FILL);	
		bulletFillPnt.setColor(ctxt.getResources().getColor(BULLET_FILL_COLOR));
		
		bulletTextPnt = new Paint();
		bulletTextPnt.setAntiAlias(true);
		bulletTextPnt.setStyle(Paint.Style.FILL);	
		bulletTextPnt.setColor(ctxt.getResources().getColor(BULLET_TEXT_COLOR));
		bulletTextPnt.setTextSize(GraphicUtils.spToPixels(this.getContext(), BULLET_TEXT_SIZE_SP));
		bulletTextPnt.setTypeface(Typeface.DEFAULT_BOLD);
		bulletTextPnt.setTextAlign(Paint.Align.CENTER);

		resultLinePnt = new Paint();
		resultLinePnt.setStyle(Paint.Style.STROKE);
		resultLinePnt.setAntiAlias(true);
		resultLinePnt.setColor(ctxt.getResources().getColor(OK_RESULT_LINE_COLOR));	
		resultLinePnt.setStrokeWidth(GraphicUtils.dipToPixels(this.getContext(), RESULT_LINE_WIDTH_DP));
		
		resultFillPnt = new Paint();
		resultFillPnt.setAntiAlias(true);
		resultFillPnt.setStyle(Paint.Style.FILL);	
		resultFillPnt.setColor(ctxt.getResources().getColor(OK_RESULT_BULLET_COLOR));
		
		// Copies mlwPnt, so result messages use the large text size; drawWbCalcResult overwrites
		// its colour and alignment for each point.
		resultTextPnt = new Paint(mlwPnt);
		resultTextPnt.setStyle(Paint.Style.FILL);	
		resultTextPnt.setTypeface(Typeface.DEFAULT);
		resultFillPnt.setColor(ctxt.getResources().getColor(OK_RESULT_BULLET_COLOR));		
	}
	
	private void calcGraphRect(int left, int top, int width, int height) {
		float minArm;
		float minWeight;
		float maxLabelWidth;
		float availableXPixels;
		float availableYPixels;
		Units.LengthUnit lUnit;
		Units.WeightUnit wUnit;
		
		// KG_M labels arm in millimetres with whole numbers; the other unit uses inches with one
		// decimal and pounds.
		maxLabelWidth = Float.MIN_VALUE;
		if (unit == Units.MomentUnit.KG_M) {
			this.weightUnitFormat = "%.0f";
			this.armUnitFormat = "%.0f";
			this.weightAxisLbl = String.format("%s(%s)", getContext().getString(R.string.weight_short), getContext().getString(R.string.kg));
			this.armAxisLbl = String.format("%s(%s)", getContext().getString(R.string.arm), getContext().getString(R.string.mm));
		}
		else {
			this.weightUnitFormat = "%.0f";
			this.armUnitFormat = "%.1f";
			this.weightAxisLbl = String.format("%s(%s)", getContext().getString(R.string.weight_short), getContext().getString(R.string.lb));
			this.armAxisLbl = String.format("%s(%s)", getContext().getString(R.string.arm), getContext().getString(R.string.in));
		}
		
		// The widest weight label sets the left margin; with an empty limit list the width stays
		// at Float.MIN_VALUE until the axis label below replaces it.
		for (CgLimit l : catNLimits) {
			String lbl = String.format(this.weightUnitFormat, l.getWeight());
			float labelWidth = labelPnt.measureText(lbl);
			maxLabelWidth = Math.max(maxLabelWidth, labelWidth);		
		}
		
		// The weight axis caption is drawn right-aligned at the same x as the graduation labels,
		// so it also competes for the left margin.
		maxLabelWidth = Math.max(maxLabelWidth, labelPnt.measureText(weightAxisLbl));
				
		float txtPad = GraphicUtils.dipToPixels(this.getContext(), AXIS_GRAD_LENGTH_DP);
		Paint.FontMetrics fm = labelPnt.getFontMetrics();
		float lblTxtHeight = -fm.top + fm.bottom; 
		float pad = GraphicUtils.dipToPixels(this.getContext(), INTERNAL_PADDING_DP);
		graphRect = new Rect();
		// The left margin holds the widest weight label plus one tick length, because drawAxis
		// right-aligns those labels at graphRect.left minus that length.
		graphRect.left = (int)(left + pad + maxLabelWidth + txtPad);
		// Half a label height is kept at the top because the weight caption is vertically centred
		// on graphRect.top.
		graphRect.top = (int)(top + (lblTxtHeight / 2) + pad);
		// The bottom margin keeps one tick length plus two label lines and the leading, room for
		// the arm graduation numbers and the arm caption beneath them.
		graphRect.bottom = (int)(height - 2 * pad - txtPad - 2 * lblTxtHeight - fm.leading) + top;
		graphRect.right = (int)(width - 2 * pad) + left;
		
		minArm = Float.MAX_VALUE;
		maxArm = Float.MIN_VALUE;
		minWeight = Float.MAX_VALUE;
		maxWeight = Float.MIN_VALUE;
		// The ranges span every limit point and then every result point, so no plotted point falls
		// outside the axes.
		for (CgLimit l : catNLimits) {
			minArm = Math.min(minArm, l.getArm());
			maxArm = Math.max(maxArm, l.getArm());
			minWeight = Math.min(minWeight, l.getWeight());
			maxWeight = Math.max(maxWeight, l.getWeight());			
		}
		
		if (wbResultPoints != null) {
			for (WbCalculator.WbGraphPoint rp : wbResultPoints) {
				minArm = Math.min(minArm, rp.arm);
				maxArm = Math.max(maxArm, rp.arm);
				minWeight = Math.min(minWeight, rp.weight);
				maxWeight = Math.max(maxWeight, rp.weight);				
			}
		}
			
		// MTOW and MLW only raise the upper weight bound, so their lines always fit vertically.
		maxWeight = Math.max(maxWeight, mtow);
		maxWeight = Math.max(maxWeight, mlw);
		
		float arrowSize = GraphicUtils.dipToPixels(this.getContext(), AXIS_ARROW_SIZE_DP);
		// Origins are the unrounded minima, so the lowest point lies exactly on an axis; only the
		// maxima get rounded.
		armOrigin = minArm;
		weightOrigin = minWeight;
		// One and a half arrow lengths are held back so the highest point stays short of the arrow
		// heads at the axis ends.
		availableXPixels = graphRect.width() - 1.5f*arrowSize;
		availableYPixels = graphRect.height() - 1.5f*arrowSize;
				
		// Rounds the top arm up to a whole graduation step: 1234 mm becomes 1300, while 43.2 in
		// becomes 45.
		if (unit == Units.MomentUnit.KG_M)
			maxArm = (float)Math.ceil(maxArm / 100.0) * 100;
		else
			maxArm = (float)Math.ceil(maxArm / 5.0) * 5;
		// Weight always rounds to 100 whatever the unit, matching the 100 step used for weight
		// graduations.
		maxWeight = (float)Math.ceil(maxWeight / 100.0) * 100;
		
		// Pixels per unit; with 600 px available, origin 800 and rounded maximum 1300, armScale is
		// 1.2 and arm 1000 maps 240 px right of graphRect.left. The scale is finite only when the
		// rounded maximum exceeds the origin.
		armScale = availableXPixels / (maxArm - minArm); 
		weightScale = availableYPixels / (maxWeight - minWeight);
		
		if (unit == Units.MomentUnit.KG_M) {
			lUnit = Units.LengthUnit.MM;
			wUnit = Units.WeightUnit.KG;
		}
		else {
			lUnit = Units.LengthUnit.INCH;
			wUnit = Units.WeightUnit.LB;
		}

		
		Log.v(this, "Arm axis from %.1f%s to %.1f%s", armOrigin, lUnit, maxArm, lUnit);
		Log.v(this, "Weight axis from %.1f%s to %.1f%s", weightOrigin, wUnit, maxWeight, wUnit);
	}

	
	private float armToX(float arm) {
		// Linear map from arm to canvas x relative to the origin computed in calcGraphRect.
		return graphRect.left + ((arm - armOrigin) * armScale);
	}
	
	private float weightToY(float weight) {
		// Subtracts from the bottom because canvas y grows downward, so heavier weights plot
		// higher.
		return graphRect.bottom - ((weight - weightOrigin) * weightScale);
	}
	
	
	private void drawAxis(Canvas canvas) {
		Path p = new Path();
		float grad;
		float gradInc;
		float xGrad;
		float yGrad;
		Paint.FontMetrics fm;
		float lblTxtHeight;
		float yLabel;
		float originUnderrun;
		float arrowSize;
		
		originUnderrun = GraphicUtils.dipToPixels(this.getContext(), AXIS_GRAD_LENGTH_DP);
		arrowSize = GraphicUtils.dipToPixels(this.getContext(), AXIS_ARROW_SIZE_DP);
		
		// Draw arm axis
		p.moveTo(graphRect.left - originUnderrun, graphRect.bottom);
		p.lineTo(graphRect.right, graphRect.bottom);
		// The arrow barbs sit arrowSize back from the tip and arrowSize/3 to each side with the
		// 1.5 ratio: with a 40 px arrow, the path goes to 13.3 px above the axis, jumps 26.7 px
		// down to the mirrored barb, then returns to the tip.
		p.rLineTo(-arrowSize, -arrowSize / (ARROW_HW_RATIO * 2));
		p.rMoveTo(0, arrowSize / ARROW_HW_RATIO);
		p.lineTo(graphRect.right, graphRect.bottom);
		
		// Draw weight axis
		p.moveTo(graphRect.left, graphRect.bottom + originUnderrun);
		p.lineTo(graphRect.left, graphRect.top);
		// Same arrow head turned upward: first barb to the left and below the top, the jump
		// crosses to the right barb, then the line returns to the tip.
		p.rLineTo(-arrowSize / (ARROW_HW_RATIO * 2), arrowSize);
		p.rMoveTo(arrowSize / ARROW_HW_RATIO, 0);
		p.lineTo(graphRect.left, graphRect.top);
		canvas.drawPath(p, axisPnt);
		
		p.reset();
		
		// Draw arm axis graduation
		fm = labelPnt.getFontMetrics();
		lblTxtHeight = -fm.top + fm.bottom;
		if (unit == Units.MomentUnit.KG_M) {
			// Ticks start at the first round value at or above the origin: an origin of 850 mm
			// gives ticks at 900, 1000 and on up to maxArm.
			grad = (float)Math.ceil(armOrigin / 100.0) * 100;
			gradInc = 100;
		}
		else {
			grad = (float)Math.ceil(armOrigin / 5.0) * 5;
			gradInc = 5;
		}
		while (grad <= maxArm) {
			xGrad = graphRect.left + (grad - armOrigin)*armScale; 
			p.moveTo(xGrad, graphRect.bottom);
			// Ticks extend half a tick length below the axis; the label baseline subtracts the
			// negative ascent so each number's top sits a full tick length under the axis.
			p.rLineTo(0, originUnderrun / 2);
			labelPnt.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(
				String.format(this.armUnitFormat, grad),
				xGrad, 
				graphRect.bottom + originUnderrun - fm.ascent,
				labelPnt);				
			grad += gradInc;
		}	
		// The arm caption goes one label line below the graduation numbers, centred under the
		// plot.
		yLabel = graphRect.bottom + originUnderrun + lblTxtHeight - fm.ascent + fm.leading;
		canvas.drawText(this.armAxisLbl, graphRect.centerX(), yLabel, labelPnt);
		canvas.drawPath(p, axisPnt);		

		p.reset();
		
		// Draw weight axis graduation
		grad = (float)Math.ceil(weightOrigin / 100.0) * 100;
		gradInc = 100;
		
		// Offset that centres text on a y position: with ascent -13 and descent 3 it is 3 - 8 =
		// -5, so the baseline lands 5 px below the tick.
		float gradTextOffset = fm.descent - (fm.descent - fm.ascent) / 2.0f;
		while (grad <= maxWeight) {
			yGrad = graphRect.bottom - (grad - weightOrigin) * weightScale; 
			p.moveTo(graphRect.left, yGrad);
			p.rLineTo(-originUnderrun / 2, 0);
			// Alignment is set on the shared label paint on each pass; it stays RIGHT afterwards,
			// which the weight caption after the loop also relies on.
			labelPnt.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(
					String.format(this.weightUnitFormat, grad),
					graphRect.left - originUnderrun, 
					yGrad - gradTextOffset,
					labelPnt);				
			grad += gradInc;
		}	

		// The weight caption is right-aligned left of the axis and centred on the plot's top edge,
		// in the space reserved by calcGraphRect.
		canvas.drawText(this.weightAxisLbl, graphRect.left - originUnderrun, graphRect.top - gradTextOffset, labelPnt);
		canvas.drawPath(p, axisPnt);	
	}
	
	
	private void drawBullets(Canvas canvas) {
		float bSize = GraphicUtils.dipToPixels(this.getContext(), BULLET_SIZE_DP);
		
		Paint.FontMetrics fm = bulletTextPnt.getFontMetrics();
		// Baseline offset that centres the number in the bullet: with ascent -13 and descent 3 it
		// is 8 - 3 = 5 px below the centre.
		float txtOffset = (fm.descent - fm.ascent) / 2.0f - fm.descent;
		for (CgLimit l : catNLimits) {
			float cX = armToX(l.getArm());
			float cY = weightToY(l.getWeight());
			canvas.drawCircle(cX, cY, bSize/2.0f, bulletFillPnt);
			// Shows the rank plus one, so a rank of 0 is labelled 1.
			canvas.drawText(Integer.toString(l.getRank() + 1), cX, cY + txtOffset, bulletTextPnt);
		}
	}
	
	
	private void drawLimits(Canvas canvas) {
		Path p;
		float x;
		float y;

		p = new Path();	
		// The envelope follows list order and close() joins the last point back to the first; an
		// empty list gives an empty path.
		for (int i = 0; i < catNLimits.size(); i++) {
			CgLimit l = catNLimits.get(i);
			x = armToX(l.getArm());
			y = weightToY(l.getWeight());
			if (i == 0)
				p.moveTo(x, y);
			else
				p.lineTo(x, y);
		}
		p.close();
		// Fill is drawn before stroke so the outline stays visible over the grey area.
		canvas.drawPath(p, limitsFillPnt);
		canvas.drawPath(p, limitsStrokePnt);	
		
		p.reset();
		
		float txtLPad = GraphicUtils.dipToPixels(this.getContext(), AXIS_GRAD_LENGTH_DP);
		float mlwH = graphRect.bottom - (mlw - weightOrigin)*weightScale; 
		p.moveTo(graphRect.left, mlwH);
		p.lineTo(graphRect.right, mlwH);
		canvas.drawPath(p, mlwPnt);
		p.reset();
		
		// Subtracting the negative ascent puts the MLW text's top on the line, so the label hangs
		// just below it.
		float txtY = mlwH - mlwPnt.getFontMetrics().ascent;
		float txtX = graphRect.left + txtLPad;
		// The same paint strokes the line and fills the text, so the style is switched for the
		// text and restored for the next draw.
		mlwPnt.setStyle(Paint.Style.FILL);
		canvas.drawText(MLW, txtX, txtY, mlwPnt);
		mlwPnt.setStyle(Paint.Style.STROKE);
					
		float mtowH = graphRect.bottom - (mtow - weightOrigin)*weightScale; 
		p.moveTo(graphRect.left, mtowH);
		p.lineTo(graphRect.right, mtowH);
		canvas.drawPath(p, mtowPnt);
		
		p.reset();
		
		// Subtracting the descent puts the MTOW text just above its line, keeping it apart from
		// the MLW label below its own line.
		txtY = mtowH - mtowPnt.getFontMetrics().descent;
		txtX = graphRect.left + txtLPad;
		mtowPnt.setStyle(Paint.Style.FILL);
		canvas.drawText(MTOW, txtX, txtY, mtowPnt);
		mtowPnt.setStyle(Paint.Style.STROKE);
	}

	
	private void drawWbCalcResult(Canvas canvas) {
		Context ctxt;
		ctxt = this.getContext();

		if (this.wbResultPoints == null)
			return;
		if (this.wbResultPoints.isEmpty())
			return;
				
		Log.v(this, "Drawing CG results...");
		
		boolean pathInitialized = false;
		boolean previousHadError = false;
		float prevX = 0.0f;
		float prevY = 0.0f;
				
		// The first point only records its position; every later point draws a segment from the
		// previous one.
		for (WbCalculator.WbGraphPoint rb : this.wbResultPoints) {
			float x = this.armToX(rb.arm);
			float y = this.weightToY(rb.weight);
			
			if (pathInitialized) {
				// A segment is green only when both of its ends are error-free; an error at either
				// end turns it red.
				if (!rb.hasError && !previousHadError)
					resultLinePnt.setColor(ctxt.getResources().getColor(OK_RESULT_LINE_COLOR));
				else
					resultLinePnt.setColor(ctxt.getResources().getColor(ERROR_RESULT_LINE_COLOR));
				canvas.drawLine(prevX, prevY, x, y, resultLinePnt);
			}
			
			Log.v(this, "  + drawing (%.1f%s, %.1f%s) -> (x=%.0f, y=%.0f)",
					rb.arm, (this.unit==Units.MomentUnit.KG_M ? "mm" : "in"),
					rb.weight, (this.unit==Units.MomentUnit.KG_M ? "kg" : "lb"),
					x, y);
			
			previousHadError = rb.hasError; 
			prevX = x;
			prevY = y;	
			pathInitialized = true;
		}
			
		// Draw result point bullets and their messages
		float bSize = GraphicUtils.dipToPixels(this.getContext(), RESULT_BULLET_SIZE_DP);
		Paint.FontMetrics fm = resultTextPnt.getFontMetrics();
		float yTextOffset = fm.descent - (fm.descent - fm.ascent) / 2.0f;
		// The bullets are drawn in a second pass so they sit on top of every connecting segment.
		for (int i = 0; i < wbResultPoints.size(); i++) {
			WbCalculator.WbGraphPoint rb = wbResultPoints.get(i);
			float x = this.armToX(rb.arm);
			float y = this.weightToY(rb.weight);
			// Both paints are recoloured on every point because they keep the previous point's
			// colour between iterations and between draws.
			if (rb.hasError) {
				resultFillPnt.setColor(ctxt.getResources().getColor(ERROR_RESULT_BULLET_COLOR));	
				resultTextPnt.setColor(ctxt.getResources().getColor(ERROR_RESULT_BULLET_COLOR));	
			}
			else {
				resultFillPnt.setColor(ctxt.getResources().getColor(OK_RESULT_BULLET_COLOR));		
				resultTextPnt.setColor(ctxt.getResources().getColor(OK_RESULT_BULLET_COLOR));
			}		
			canvas.drawCircle(x, y, bSize/2.0f, resultFillPnt);
			if (rb.message != null && !rb.message.isEmpty()) {
				y = y - yTextOffset;
				// Messages on the first and last points go to the bullet's left, right-aligned,
				// and all others to its right, left-aligned, each offset by one bullet diameter.
				if ((i == 0) || (i == (wbResultPoints.size() - 1))) {
					x = x - bSize;
					resultTextPnt.setTextAlign(Paint.Align.RIGHT);
				}
				else {
					x = x + bSize;
					resultTextPnt.setTextAlign(Paint.Align.LEFT);
				}
				canvas.drawText(rb.message, x, y, resultTextPnt);	
			}
		}			
	}
}
