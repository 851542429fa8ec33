/*
 * Draws airspace outlines and edge-band fills on an osmdroid map from per-degree tiles of
 * serialized airspace lists kept in app-private storage. On each non-shadow draw above zoom 9, it
 * checks whether the viewport still lies within the area last loaded. If it does not and no load
 * is running, it starts a background task that reads new tile files into a shared id-keyed store.
 * Every such draw then rebuilds one stroke path and one fill path per category in screen pixels,
 * filtered by the user's preference string and the viewport. These are painted with class-wide
 * Paint tables built once from the first Context passed in, and after a successful load the task
 * clears the loading flag and invalidates the map.
 */
package com.zalrito.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.zalrito.R;
import com.zalrito.map.airspaces.Airspace;
import com.zalrito.utils.FileUtils;
import com.ixvovo.commons.application.CrashHandler;
import com.ixvovo.commons.graphics.GraphicUtils;
import com.ixvovo.commons.graphics.Polygon;
import com.ixvovo.commons.graphics.SPoint;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class AirspaceOverlay extends Overlay {
	private static final int LARGE_PATH_OFFSET_DP=20;
	/**
	 * Works out to 28 dp (7*20/5); the fill band width for categories E, F and G before zoom
	 * scaling.
	 */
	private static final int XLARGE_PATH_OFFSET_DP=7*LARGE_PATH_OFFSET_DP/5;
	
	/**
	 * Works out to 12 dp (3*20/5); the band width for A, DANGER, RESTRICTED and TMZ.
	 */
	private static final int THIN_PATH_OFFSET_DP=3*LARGE_PATH_OFFSET_DP/5;
	private static final int THICK_LINE_WIDTH_DP=3;
	
	private static final int THIN_LINE_WIDTH_DP=2;
	private static final int SMALL_DASH_LENGTH_DP=8;
	private static final int SMALL_DASH_GAP_DP=5;
	private static final int LARGE_DASH_LENGTH_DP=12;
	private static final int ALPHA_OPAQUE=255;
	private static final int ALPHA_MEDIUM=128;
	private static final int ALPHA_LIGHT=96;
	private static final int ALPHA_LIGHTER=64;
	private static final int DEFAULT_ZONE_RED=R.color.firebrick;
	private static final int DEFAULT_ZONE_BLUE=R.color.navy;
	private static final int DEFAULT_ZONE_GREEN=R.color.green;
	/**
	 * Per-category outline paths in screen pixels, replaced wholesale by createPaths on every
	 * draw; all outlines of one category are appended into a single Path.
	 */
	private Map<Airspace.Category, Path> paths;
	/**
	 * Per-category fill paths: a full copy of the outline for CTR and PROHIBITED, or the outline
	 * plus an inset ring for banded categories.
	 */
	private Map<Airspace.Category, Path> fillPaths;
	private Map<Airspace.Category, Path> insetPaths;
	/**
	 * Static, so every instance shares these paint tables, and they are built only once, by the
	 * first call to setPaints.
	 */
	private static HashMap<Airspace.Category, Paint> strokePaints;
	private static HashMap<Airspace.Category, Paint> fillPaints;
	private static HashMap<Airspace.Category, Paint> paralelStrokePaints;
	private boolean airspaceFilterHasChanged=false;
	/**
	 * Loaded airspaces keyed by id; it grows as tiles load and is never cleared here, so it holds
	 * every tile read so far.
	 */
	private SparseArray<Airspace> airspaces;
	/**
	 * Tile file names already attempted, used as a set.
	 */
	private HashMap<String, String> loadedFiles=new HashMap<String, String>();

	/**
	 * Area covered by the last load in E6 degrees: left/right are longitude, top/bottom are
	 * south/north latitude, snapped to whole-degree tile edges.
	 */
	private Rect lastQueryRect;
	/**
	 * While set, draw starts no new load.
	 */
	private boolean loadingAirspaces;
	
	public AirspaceOverlay(Context ctx) {
		super(ctx);
		setPaints(ctx);
	}

	/**
	 * Does not call setPaints, so drawing depends on the static paint tables having been built by
	 * a Context-based instance.
	 */
	public AirspaceOverlay(ResourceProxy pResourceProxy) {
		super(pResourceProxy);
	}

	/**
	 * Later calls see strokePaints non-null and return at once. Several categories are mapped to
	 * the same Paint object, so changing one entry's Paint changes every category mapped to it.
	 */
	private static void setPaints(Context ctx) {
		if (AirspaceOverlay.strokePaints==null) {
			AirspaceOverlay.strokePaints=new HashMap<Airspace.Category, Paint>();
			AirspaceOverlay.fillPaints=new HashMap<Airspace.Category, Paint>();
			AirspaceOverlay.paralelStrokePaints=new HashMap<Airspace.Category, Paint>();
			Paint defLinePaint=new Paint();
			defLinePaint.setAntiAlias(true);
			defLinePaint.setStyle(Paint.Style.STROKE);
			defLinePaint.setStrokeJoin(Paint.Join.BEVEL);
			defLinePaint.setStrokeCap(Paint.Cap.BUTT);
			Paint linePaint;
			Paint fillPaint;
			float dashLength;
			float dashGap;

			linePaint=new Paint(defLinePaint);
			linePaint.setColor(ctx.getResources().getColor(DEFAULT_ZONE_RED)); 
			linePaint.setStrokeWidth(GraphicUtils.dipToPixels(ctx, THICK_LINE_WIDTH_DP));
			linePaint.setAlpha(ALPHA_OPAQUE);
			AirspaceOverlay.strokePaints.put(Airspace.Category.A, linePaint);
			
			fillPaint=new Paint(defLinePaint);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(ctx.getResources().getColor(DEFAULT_ZONE_RED));
			fillPaint.setAlpha(ALPHA_MEDIUM);
			AirspaceOverlay.fillPaints.put(Airspace.Category.A, fillPaint);

			linePaint=new Paint(defLinePaint);
			linePaint.setColor(ctx.getResources().getColor(DEFAULT_ZONE_BLUE)); 
			linePaint.setStrokeWidth(GraphicUtils.dipToPixels(ctx, THICK_LINE_WIDTH_DP));
			linePaint.setAlpha(ALPHA_OPAQUE);
			AirspaceOverlay.strokePaints.put(Airspace.Category.B, linePaint);
			AirspaceOverlay.strokePaints.put(Airspace.Category.C, linePaint);
			AirspaceOverlay.strokePaints.put(Airspace.Category.D, linePaint);
			
			// Copied from the B/C/D stroke while it is still opaque navy, then lightened for use
			// as a fill.
			fillPaint=new Paint(linePaint);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setAlpha(ALPHA_LIGHT);
			AirspaceOverlay.fillPaints.put(Airspace.Category.B, fillPaint);
			AirspaceOverlay.fillPaints.put(Airspace.Category.C, fillPaint);
			AirspaceOverlay.fillPaints.put(Airspace.Category.D, fillPaint);
			
			// linePaint is still the object stored for B, C and D, so this alpha and width apply
			// to them too; E, F and G are then mapped to this same object.
			linePaint.setAlpha(ALPHA_MEDIUM);
			linePaint.setStrokeWidth(GraphicUtils.dipToPixels(ctx, THICK_LINE_WIDTH_DP));
			AirspaceOverlay.strokePaints.put(Airspace.Category.E, linePaint);
			AirspaceOverlay.strokePaints.put(Airspace.Category.F, linePaint);
			AirspaceOverlay.strokePaints.put(Airspace.Category.G, linePaint);
		
			// Copied after the alpha change, then set lighter; this one fill paint serves E, F and
			// G.
			fillPaint=new Paint(linePaint);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setAlpha(ALPHA_LIGHTER);
			AirspaceOverlay.fillPaints.put(Airspace.Category.E, fillPaint);
			AirspaceOverlay.fillPaints.put(Airspace.Category.F, fillPaint);
			AirspaceOverlay.fillPaints.put(Airspace.Category.G, fillPaint);
			
			linePaint=new Paint(defLinePaint);
			linePaint.setColor(ctx.getResources().getColor(DEFAULT_ZONE_BLUE)); 
			linePaint.setStrokeWidth(GraphicUtils.dipToPixels(ctx, THICK_LINE_WIDTH_DP));
			linePaint.setAlpha(ALPHA_OPAQUE);
			// The CTR outline is dashed 12 dp on and 5 dp off, each converted to pixels for this
			// screen.
			dashLength=GraphicUtils.dipToPixels(ctx, LARGE_DASH_LENGTH_DP);
			dashGap=GraphicUtils.dipToPixels(ctx, SMALL_DASH_GAP_DP);
			linePaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashGap}, 0));
			AirspaceOverlay.strokePaints.put(Airspace.Category.CTR, linePaint);

			fillPaint=new Paint(defLinePaint);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(ctx.getResources().getColor(DEFAULT_ZONE_BLUE));
			fillPaint.setAlpha(ALPHA_LIGHTER);
			AirspaceOverlay.fillPaints.put(Airspace.Category.CTR, fillPaint);

			linePaint=new Paint(defLinePaint);
			linePaint.setColor(ctx.getResources().getColor(DEFAULT_ZONE_RED)); 
			linePaint.setStrokeWidth(GraphicUtils.dipToPixels(ctx, THICK_LINE_WIDTH_DP));
			linePaint.setAlpha(ALPHA_OPAQUE);
			AirspaceOverlay.strokePaints.put(Airspace.Category.DANGER, linePaint);
			AirspaceOverlay.strokePaints.put(Airspace.Category.RESTRICTED, linePaint);
			AirspaceOverlay.strokePaints.put(Airspace.Category.PROHIBITED, linePaint);

			fillPaint=new Paint(defLinePaint);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(ctx.getResources().getColor(DEFAULT_ZONE_RED));
			fillPaint.setAlpha(ALPHA_MEDIUM);
			AirspaceOverlay.fillPaints.put(Airspace.Category.PROHIBITED, fillPaint);
			
			// RESTRICTED gets its own copy of the PROHIBITED fill with a lighter alpha; DANGER
			// gets no fill paint here.
			fillPaint=new Paint(fillPaint);
			fillPaint.setAlpha(ALPHA_LIGHT);
			AirspaceOverlay.fillPaints.put(Airspace.Category.RESTRICTED, fillPaint);
			
			// TMA reuses the B stroke and fill objects themselves, not copies.
			linePaint=AirspaceOverlay.strokePaints.get(Airspace.Category.B);
			if (linePaint!=null)
				AirspaceOverlay.strokePaints.put(Airspace.Category.TMA, linePaint);
			fillPaint=AirspaceOverlay.fillPaints.get(Airspace.Category.B);
			if (fillPaint!=null)
				AirspaceOverlay.fillPaints.put(Airspace.Category.TMA, fillPaint);
					
			// TMZ reuses the dashed CTR stroke; its fill is looked up in paralelStrokePaints and
			// registered only if found.
			linePaint=AirspaceOverlay.strokePaints.get(Airspace.Category.CTR);
			if (linePaint!=null)
				AirspaceOverlay.strokePaints.put(Airspace.Category.TMZ, linePaint);
			fillPaint=AirspaceOverlay.paralelStrokePaints.get(Airspace.Category.CTR);
			if (fillPaint!=null)
				AirspaceOverlay.fillPaints.put(Airspace.Category.TMZ, fillPaint);
			
			// FIR and UIR share a green outline dashed 8 dp on and 5 dp off; no fill paint is
			// registered for them.
			linePaint=new Paint(defLinePaint);
			linePaint.setColor(ctx.getResources().getColor(DEFAULT_ZONE_GREEN)); 
			linePaint.setStrokeWidth(GraphicUtils.dipToPixels(ctx, THICK_LINE_WIDTH_DP));
			linePaint.setAlpha(ALPHA_OPAQUE);
			dashLength=GraphicUtils.dipToPixels(ctx, SMALL_DASH_LENGTH_DP);
			dashGap=GraphicUtils.dipToPixels(ctx, SMALL_DASH_GAP_DP);
			linePaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashGap}, 0));
			AirspaceOverlay.strokePaints.put(Airspace.Category.FIR, linePaint);
			AirspaceOverlay.strokePaints.put(Airspace.Category.UIR, linePaint);
		}
	}

	@Override
	protected void draw(Canvas canvas, org.osmdroid.views.MapView osmv,
			boolean shadow) {
		// osmdroid calls draw in both a shadow pass and a normal pass; airspaces are drawn only in
		// the normal pass and only above zoom 9.
		if (osmv.getZoomLevel()>9 && !shadow) {
			// Viewport edges in E6 degrees: lo/ro are the west/east longitude and to/bo the
			// south/north latitude, matching the axis order stored in lastQueryRect.
			int lo=osmv.getMapCenter().getLongitudeE6()-osmv.getLongitudeSpan()/2;
			int ro=osmv.getMapCenter().getLongitudeE6()+osmv.getLongitudeSpan()/2;
			int to=osmv.getMapCenter().getLatitudeE6()-osmv.getLatitudeSpan()/2;
			int bo=osmv.getMapCenter().getLatitudeE6()+osmv.getLatitudeSpan()/2;
			// Example: after loading latitude tile 45 the rect spans 45e6 to 46e6, so panning the
			// south edge to 44.9e6 starts a new load.
			if (!loadingAirspaces && (lastQueryRect==null || !lastQueryRect.contains(lo, to, ro, bo))) {
				Log.v(this, "Reloading airspaces (loadingAirspaces = %b,  lastQueryRect is %s, %s lastQueryRect)", 
						loadingAirspaces, lastQueryRect==null?"IS NULL":"NOT NULL",
								lastQueryRect!=null&&lastQueryRect.contains(lo, to, ro, bo)?"inside":"outside");
				LoadAirspacesAsyncTask loadTask=new LoadAirspacesAsyncTask(osmv, osmv.getContext());
				loadTask.execute();
			}
			// Paths are rebuilt from whatever has loaded so far, even while a load runs. Outlines
			// are painted before fills, so the fills lie on top of the strokes.
			createPaths(osmv);
			drawPath(canvas, paths, strokePaints, "boundary");
			drawPath(canvas, fillPaths, fillPaints, "fill");
		}
	}

	/**
	 * A category with no paint in the given table is skipped and logged, and a null map only logs
	 * a warning.
	 */
	private void drawPath(Canvas canvas, Map<Airspace.Category, Path> paths, HashMap<Airspace.Category, Paint> paints, String what) {
		if (paths!=null) {
			// Locks the map object it was handed, the same object createPaths locks before
			// replacing the field.
			synchronized (paths) {
				long start=System.currentTimeMillis();
				for (Airspace.Category category : paths.keySet()) {
					Path path=paths.get(category);
					Paint paint=paints.get(category);
					if (paint!=null)
						canvas.drawPath(path, paint);
					else
						Log.v(this, "Missing %s paint for airspace category %s...", what, category);
				}
				Log.d(this, "Drawn airspaces %s in %dms...", what, System.currentTimeMillis()-start);
			}
		}
		else
			Log.w(this, "Paths for %s is null...", what);
	}
	
	/**
	 * Runs on the background thread. It finds the whole-degree tiles touching a box twice the
	 * visible size around the centre, reads each tile file not yet attempted, merges its airspaces
	 * into the store and then records the tile area.
	 */
	private void reloadAirspaces(MapView osmv) {
		IGeoPoint center=osmv.getMapCenter();
		int lonSpan=osmv.getLongitudeSpan();
		int latSpan=osmv.getLatitudeSpan();
		// Uses the full span on each side, not half. Example: centre lat 45.5e6 with span 0.4e6
		// gives floor(45.1)=45 and floor(45.9)=45; centre lon 6.2e6 with span 0.6e6 gives 5 and 6,
		// so tiles (45,5) and (45,6) are read.
		int tileLatMin=(int) Math.floor((center.getLatitudeE6()-latSpan)/1E06);
		int tileLatMax=(int) Math.floor((center.getLatitudeE6()+latSpan)/1E06);
		int tileLonMin=(int) Math.floor((center.getLongitudeE6()-lonSpan)/1E06);
		int tileLonMax=(int) Math.floor((center.getLongitudeE6()+lonSpan)/1E06);
		Log.v(this, "Loading airspaces for degree tiles in (%d°, %d°)-(%d°, %d°)", tileLatMin, tileLonMin, tileLatMax, tileLonMax);
		long start=System.currentTimeMillis();
		long totalStart=start;
		int loadedAirspaces=0;
		for (int tilelat=tileLatMin; tilelat<=tileLatMax; tilelat++)
			for (int tilelon=tileLonMin; tilelon<=tileLonMax; tilelon++) {
				if (airspaces==null)
					airspaces=new SparseArray<Airspace>();
				// Latitude comes first, then longitude, each zero-padded to three digits, e.g.
				// airspaces_045-006.obj for tile (45,6).
				String file=String.format("airspaces_%03d-%03d.obj", tilelat, tilelon);
				File directory=FileUtils.getPrivateWritableDir(osmv.getContext(), "airspaces");
				File aspFile=new File(directory, file);
				if (loadedFiles.containsKey(file)) {
					Log.v(this, "%s already loaded... Skipping.", file);
					continue;
				}
				if (!aspFile.exists()) {
					Log.v(this, "%s does not exists... Skipping.", file);
					continue;
				}
				// Recorded before reading, so a file that fails to read is skipped from then on
				// rather than re-read on every reload.
				loadedFiles.put(file, file);
				List<Airspace> airspaceList=null;
				try {
					FileInputStream fis;
					fis = new FileInputStream(aspFile);
					ObjectInputStream is = new ObjectInputStream(fis);
					// Each file holds one serialized List<Airspace>; any failure leaves
					// airspaceList null and the tile adds nothing.
					airspaceList = (List<Airspace>)is.readObject();
					is.close();
					fis.close();
				} catch (Exception e) {
					System.gc();
					Log.w(this, e, "Got %s %s while reading airspace file %s... Ignoring.", e.getClass().getSimpleName(), e.getMessage(), file);
				} 
				if (airspaceList!=null && !airspaceList.isEmpty()) {
					for (Airspace airspace: airspaceList)
						synchronized (airspaces) {
							// SparseArray.append stores by id, so an airspace whose id is already
							// present replaces the earlier entry rather than being added twice.
							airspaces.append(airspace.getId(), airspace);
						}
					loadedAirspaces+=airspaceList.size();
				}
			}
		// The max edges sit one degree past the last tile; for the example above this gives lon
		// 5e6..7e6 and lat 45e6..46e6.
		lastQueryRect=new Rect(tileLonMin*1000000, tileLatMin*1000000, (tileLonMax+1)*1000000, (tileLatMax+1)*1000000);
		Log.d(this, "Refreshed airspaces in %.3fs (%d airspaces, added %d).", (System.currentTimeMillis()-totalStart)/1000.f, airspaces.size(), loadedAirspaces);
	}
	
	/**
	 * Rebuilds all per-category paths in screen pixels for the current projection, then swaps them
	 * into the fields; if nothing has loaded yet it returns and the previous paths stay.
	 */
	private void createPaths(MapView mapView) {
		SharedPreferences settings=mapView.getContext().getSharedPreferences(mapView.getContext().getString(R.string.prefs_filename), Context.MODE_PRIVATE);
		// The preference lists categories with each name wrapped in semicolons; an airspace is
		// shown only if ';'+category+';' occurs in it.
		String displayedAirspaces=settings.getString(mapView.getContext().getString(R.string.pref_key_map_displayed_airspaces), Airspace.DEFAULT_DISPLAYED_ASP);
		airspaceFilterHasChanged=false;
		int vt=mapView.getMapCenter().getLatitudeE6()+mapView.getLatitudeSpan()/2;
		int vb=mapView.getMapCenter().getLatitudeE6()-mapView.getLatitudeSpan()/2;
		int vl=mapView.getMapCenter().getLongitudeE6()-mapView.getLongitudeSpan()/2;
		int vr=mapView.getMapCenter().getLongitudeE6()+mapView.getLongitudeSpan()/2;
		Rect dRect=new Rect();
		mapView.getDrawingRect(dRect);
		Path path;
		Path fillPath;
		if (airspaces==null) {
			Log.w(this, "Resquested to create paths, but airspaces is null... Ignoring.");
			return;
		}
		long start=System.currentTimeMillis();
		Map<Airspace.Category, Path> paths=new HashMap<>();
		Map<Airspace.Category, Path> fillPaths=new HashMap<>();
		Map<Airspace.Category, Path> insetPaths=new HashMap<>();		
		int nbSegments=0;
		int nbInsetSegments=0;
		int nbAirspaces=0;
		for (int i=0; i<airspaces.size(); i++) {
			int key=airspaces.keyAt(i);
			Airspace airspace=airspaces.get(key);
			if (airspace!=null && airspace.getCategory()!=null && displayedAirspaces.contains(";"+airspace.getCategory()+";")) {
				Airspace.Category category=Airspace.Category.fromString(airspace.getCategory());
				// The bounding box is scaled to E6 degrees and truncated to int so it compares
				// with the viewport edges.
				int aspT=(int) (airspace.getNorth()*1E6);
				int aspB=(int) (airspace.getSouth()*1E6);
				int aspL=(int) (airspace.getWest()*1E6);
				int aspR=(int) (airspace.getEast()*1E6);
				// Skips an airspace whose box lies wholly outside the viewport; a box that only
				// touches an edge is still drawn.
				if (aspT<vb || aspB>vt || aspL>vr || aspR<vl)
					continue;
				if (paths.containsKey(category))
					path=paths.get(category);
				else {
					path=new Path();
					paths.put(category, path);
				}
				Point first=null;
				Point pt=new Point();
				Polygon canvasPoly=new Polygon();
				Path boundaryPath=new Path();
				for (SPoint ptPoly: airspace.getGeometry().getPoints()) {
					// SPoint holds longitude in x and latitude in y; each point is projected into
					// pixel coordinates in pt.
					GeoPoint gPt=new GeoPoint(ptPoly.y, ptPoly.x);
					mapView.getProjection().toPixels(gPt, pt);
					// Points on the same pixel as the first are left out of the polygon used for
					// insetting, so a closing copy of the first vertex is not repeated; the
					// outline path still gets every point.
					if (first==null || pt.x!=first.x || pt.y!=first.y)
						canvasPoly.add(new SPoint(pt.x, pt.y));
					if (first==null) {
						boundaryPath.moveTo(pt.x, pt.y);
						first=new Point(pt);
					}
					else
						boundaryPath.lineTo(pt.x, pt.y);
					nbSegments++;
				}
				nbAirspaces++;
				// Closes the outline back to its first pixel; a geometry with no points still
				// counts one segment.
				if (first!=null)
					boundaryPath.lineTo(first.x, first.y);
				nbSegments++;
				path.addPath(boundaryPath);
				
				if (fillPaths.containsKey(category))
					fillPath=fillPaths.get(category);
				else {
					fillPath=new Path();
					fillPaths.put(category, fillPath);
				}
				// MAX_VALUE marks the band width as not yet chosen; the case labels fall through,
				// so the first group that sets it wins.
				double inset=Double.MAX_VALUE;
				switch (category) {
				// CTR and PROHIBITED are filled over their whole area with a copy of the outline.
				case CTR:
				case PROHIBITED:
					fillPath.addPath(new Path(boundaryPath));
					continue;
				case A:
				case DANGER:
				case RESTRICTED:
				case TMZ:
					inset=GraphicUtils.dipToPixels(mapView.getContext(), -THIN_PATH_OFFSET_DP);
				case TMA:
				case B:
				case C:
				case D:
					if (inset==Double.MAX_VALUE)
						inset=GraphicUtils.dipToPixels(mapView.getContext(), -LARGE_PATH_OFFSET_DP);
				case E:
				case F:
				case G:
					if (inset==Double.MAX_VALUE)
						inset=GraphicUtils.dipToPixels(mapView.getContext(), -XLARGE_PATH_OFFSET_DP);
					// Narrows the band when zoomed out: it is divided by 3 at zoom 9 or below, by
					// 2 at zoom 10 and by 1.5 at zoom 11. Example: for B at zoom 10, a -40 px
					// offset becomes -20 px.
					int z=mapView.getZoomLevel();
					if (z<=9)
						inset/=3.f;
					else if (z==10)
						inset/=2.f;
					else if (z==11)
						inset/=1.5f;
					// When inset returns null, this airspace adds nothing to the fill path.
					Polygon insetPoly=canvasPoly.inset(inset);
					if (insetPoly!=null) {
						fillPath.addPath(new Path(boundaryPath));
						// Adds the outline, then the inset polygon walked from its last point to
						// its first. If the inset keeps the outline's vertex order, the inner ring
						// runs the opposite way, and under Path's default winding rule only the
						// band between the two rings is painted.
						for (int j=insetPoly.getPoints().size()-1; j>=0; j--) {
							SPoint ptInset=insetPoly.getPoints().get(j);
							if (j==insetPoly.getPoints().size()-1)
								fillPath.moveTo(ptInset.x, ptInset.y);
							else
								fillPath.lineTo(ptInset.x, ptInset.y);
						}
						// Returns to the starting inset vertex to finish the inner ring; rings of
						// three or fewer points get no closing segment.
						if (insetPoly.getPoints().size()>3) {
							SPoint last=insetPoly.getPoints().get(insetPoly.getPoints().size()-1);
							fillPath.lineTo(last.x, last.y);
						}
					}
					break;
				// Other categories, such as FIR and UIR, are left with an empty fill path entry.
				default:
					continue;
				}
			}
		}
		Log.v(this, "  -> Created %d segments for %d airspaces in %dms (%d airspace categories)...", nbSegments, nbAirspaces, System.currentTimeMillis()-start, paths.size());
		Log.v(this, "  -> Created %d inset segments", nbInsetSegments);
		// Each field is replaced while holding the lock of the map being replaced, the same object
		// drawPath synchronizes on.
		if (this.paths!=null)
			synchronized (this.paths) {
				this.paths=paths;
			}
		else
			this.paths=paths;
		if (this.fillPaths!=null)
			synchronized (this.fillPaths) {
				this.fillPaths=fillPaths;
			}
		else
			this.fillPaths=fillPaths;
		if (this.insetPaths!=null)
			synchronized (this.insetPaths) {
				this.insetPaths=insetPaths;
			}
		else
			this.insetPaths=insetPaths;
	}
	
	/**
	 * Runs reloadAirspaces off the UI thread and asks the map to redraw once it finishes.
	 */
	private class LoadAirspacesAsyncTask extends AsyncTask<Void, Integer, Boolean> {
		private MapView mapView;

		public LoadAirspacesAsyncTask(MapView mapView, Context context) {
			this.mapView=mapView;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			loadingAirspaces=true;
			boolean result;
			try {
				System.gc();
				reloadAirspaces(mapView);
				result=true;
			} catch (RuntimeException e) {
				System.gc();
				String message=String.format("Got %s %s while reloading airspaces... Calling GC.", 
						e.getClass().getSimpleName(), e.getMessage());
				CrashHandler.sendHandledException("RELOADING_AIRSPACES", message, e);
				Log.e(this, e, message);
				result=false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Only a successful load clears the loading flag and invalidates the map; the
			// resulting draw rebuilds the paths from the new data.
			if (result==Boolean.TRUE) {
				loadingAirspaces=false;
				mapView.invalidate();
			}
		}
	}
}
