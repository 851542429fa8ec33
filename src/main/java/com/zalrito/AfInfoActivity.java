/*
 * Shows an arrival briefing for one aerodrome in four tabs: NOTAMs, weather, arrival information
 * and charts. onCreate resolves the aerodrome from the intent, either as a parcelled waypoint or
 * as a name looked up in the shared database, then fills each tab in turn. Every tab is built from
 * files under the app's "documents" and "user_documents" directories, named after the aerodrome.
 * The weather tab keeps a list of stations in the same order as its spinner entries, and the
 * selection callback uses the spinner position to index that list. Chart rows store their File in
 * the button tag, and showMap opens that file in an external viewer.
 */
package com.zalrito;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalrito.db.DataHelper;
import com.zalrito.docs.NotamProcessorFactory;
import com.zalrito.fragments.AfFreqAndRunwaysFrgmnt;
import com.zalrito.navigation.FALocation;
import com.zalrito.navigation.Waypoint;
import com.zalrito.utils.AiracCycle;
import com.zalrito.utils.FileUtils;
import com.ixvovo.commons.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens to the weather source spinner; onItemSelected loads the METAR and TAF files of the
 * chosen station.
 */
public class AfInfoActivity extends FARootActivity implements AdapterView.OnItemSelectedListener {

	private static final String ARRIVAL = "arrival";
	private static final String CHARTS = "charts";
	
	public static final String EXTRA_AIRFIELD = "ExtraAirfield";
	public static final String EXTRA_AIRFIELD_NAME = "ExtraAirfieldName";
	public static final String EXTRA_SHOW_MAPS_TAB = "ExtraShowMapsTab";
	
	/**
	 * Set once in onCreate and read by every show method; when no aerodrome can be resolved the
	 * activity finishes before any of them run.
	 */
	Waypoint airfield;
	
	private static final String NOTAMS = "notams";
	
	/**
	 * Given in dip and converted to pixels for the current display before it is applied to the
	 * outdated-NOTAM header.
	 */
	private static final int NOTAM_LIST_HEADER_VIEW_PADDING = 5;
	/**
	 * Ages are given in hours and turned into milliseconds with * 60 * 60 * 1000, so 24 h becomes
	 * 86,400,000 ms.
	 */
	private static final long NOTAM_MAX_HOUR_AGE = 24;
	private static final long WEATHER_MAX_HOUR_AGE = 6;
	/**
	 * loadWeatherFile compares its selector with METAR only; any other value, such as 1, writes to
	 * the TAF view.
	 */
	private static final int METAR = 0;
	@SuppressWarnings("unused")
	private static final int TAF = 1;
	
	/**
	 * Used both as the search radius passed to the database, cast to int, and as the cutoff on
	 * each computed distance.
	 */
	private static final float WEATHER_STATION_MAX_DISTANCE = 100f;
	/**
	 * Kept parallel to the spinner adapter: each station is added here together with its spinner
	 * label, so a spinner position is also an index into this list.
	 */
	List<Waypoint> nearbyAirfields = null;
	private static final String WEATHER = "weather";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        menuResourceId = -1;
        Bundle b = getIntent().getExtras();
        
        // Without extras nothing is resolved or filled, and the tabs stay empty.
        if (b != null) {
        	if (b.containsKey(EXTRA_AIRFIELD)) {
        		airfield = b.getParcelable(EXTRA_AIRFIELD);
        	}
        	else if (b.containsKey(EXTRA_AIRFIELD_NAME)) {
        		String name = b.getString(EXTRA_AIRFIELD_NAME);
        		
        		// Looks up points of type "AF.AD" with this name, and only the first row is used.
        		Cursor csr = FAApplication.getSharedDatabase().getPoints("AF.AD", null, name);
        		// The cursor is moved to the first row before the count check because new
        		// Waypoint(csr) reads the current row.
        		csr.moveToFirst();
        		if(csr.getCount() > 0){
        			airfield = new Waypoint(csr);
        		}
        		csr.close();
        	}
        	
    		// A name with no matching aerodrome leaves nothing to show: the screen closes.
    		if (airfield == null) {
    			finish();
    			return;
    		}
    		setTitle(String.format(getString(R.string.arrival_briefing_title), airfield.getName()));
    		
        	showNotams();
        	showWeatherInfos();
        	// showCharts runs before showUserDocuments, and both append to the same charts layout,
        	// so database charts are listed above user documents.
        	showCharts();
        	showUserDocuments();
        	showAfInfo();
        }
    }
	
	@Override
	public void onLoadResources() {
		setContentView(R.layout.af_info);
	
		TabHost tabs = (TabHost) findViewById(android.R.id.tabhost);
		
		// A TabHost taken from the layout by id must be set up before any tab is added.
		tabs.setup();
		
		TabHost.TabSpec spec = tabs.newTabSpec(NOTAMS).setIndicator(getString(R.string.notams))
                .setContent(R.id.afInfoNotamTab);
		tabs.addTab(spec);
		
		spec = tabs.newTabSpec(WEATHER).setIndicator(getString(R.string.weather))
				.setContent(R.id.afInfoWeatherTab);
		tabs.addTab(spec);
		
		spec = tabs.newTabSpec(ARRIVAL).setIndicator(getString(R.string.arrival))
				.setContent(R.id.afInfoArrivalTab);
		tabs.addTab(spec);
		spec = tabs.newTabSpec(CHARTS).setIndicator(getString(R.string.charts))
				.setContent(R.id.afInfoChartsTab);
		tabs.addTab(spec);
		
		((Spinner) findViewById(R.id.afInfoWeatherSourceSpnr)).setPrompt(getString(R.string.display_metar_title));
		((Spinner) findViewById(R.id.afInfoWeatherSourceSpnr)).setOnItemSelectedListener(this);
	}

	@Override
	public void onLoadWidget(View widget) {
	}

	private void showCharts() {
		// Lists charts the database knows for this aerodrome; each row's file name is resolved
		// inside the documents directory.
		Cursor c = FAApplication.getSharedDatabase().getDocumentsForAirport(airfield.getName(), false);

        if (c != null && c.getCount() > 0) {
        	c.moveToFirst();
        	int fileNameIdx = c.getColumnIndexOrThrow("doc_filename");
        	int nameIdx = c.getColumnIndexOrThrow("doc_name");
        	
        	// Both branches advance the cursor, so rows whose file is missing or unreadable are
        	// skipped without ending the loop.
        	while (!c.isAfterLast()) {
        		String chartFilename = FileUtils.getAppDirPath(this, "documents") + "/" + c.getString(fileNameIdx);
        		File chartFile = new File(chartFilename);
        		
        		if (chartFile.exists() && chartFile.canRead()) {
        			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);	
        			View chartItem = inflater.inflate(R.layout.af_info_chart_item, null);
        			Button showMapBtn = (Button) chartItem.findViewById(R.id.afInfoShowChartBtn);
        			TextView warningTxt = (TextView) chartItem.findViewById(R.id.afInfoOutdatedChartLbl);

        			warningTxt.setVisibility(View.GONE);
        			showMapBtn.setText(c.getString(nameIdx));
        			
        			if (showMapBtn != null) {
        				showMapBtn.setTag(chartFile);
        			}
        			
        			// A chart counts as outdated when its file was last modified before the
        			// current AIRAC cycle started; for example, a file saved the day before the
        			// cycle start gets the warning.
        			long fileDate = chartFile.lastModified();
        			long currentAiracStart = AiracCycle.currentAiracCycleDate();
        			
        			if (fileDate < currentAiracStart) {
        				warningTxt.setVisibility(View.VISIBLE);
        				warningTxt.setText(String.format(getString(R.string.warning_outdated_vac), airfield.getName()));
        				Log.i(this, "Chart for %1$s id possibly outdated (downloaded %2$tF %2$tT%2$tz, AIRAC %3$s started %4$tF %4$tT%4$tz)...", 
        						airfield.getName(), new Date(fileDate), AiracCycle.currentAiracCycle(), new Date(currentAiracStart));
        			}
        			else {
        				warningTxt.setVisibility(View.GONE);
        			}
        			
        			Log.w(this, "Adding  chart layout...");
        			((LinearLayout) findViewById(R.id.afInfoChartsLayout)).addView(chartItem);
        			
        			c.moveToNext();
        		}
        		else {
        			c.moveToNext();
        		}
        	}
        }		
	}

	/**
	 * Scans the user documents directory for files whose name contains the aerodrome name and
	 * gives each recognised file a chart row with a title derived from its name.
	 */
	private void showUserDocuments() {
		File userDocDirectory = new File(FileUtils.getAppDirPath(this, "user_documents"));
		File[] docs = userDocDirectory.listFiles();
		
		if (docs != null && docs.length != 0) {
			boolean shownHeading = false;
			
			for (File doc : docs) {
				if (doc.getName().contains(airfield.getName())) {
					String buttonTitle = null;
					// For an aerodrome named LFPG, "CHART_STAR_LFPG_ABC1A.pdf" matches with group
					// 1 "ABC1A"; the greedy group runs up to the last dot, so "X.Y.pdf" yields
					// "X.Y".
					String starRegex = "^CHART_STAR_"+ airfield.getName().toUpperCase() + "_(.*)\\.(?:.*)$";
					String sidRegex = "^CHART_SID_"+ airfield.getName().toUpperCase() + "_(.*)\\.(?:.*)$";
					String miscDocRegex = "^MISC_"+ airfield.getName().toUpperCase() + "_(.*)\\.(?:.*)$";
					
					// Fixed prefixes are tested before the patterns, and these three kinds take
					// their title from a string resource, not from the file name.
					if (doc.getName().startsWith("CHART_VAC_" + airfield.getName().toUpperCase())) {
						buttonTitle = getString(R.string.visual_approach_chart);
					}
					else if (doc.getName().startsWith("AIRP_DIAG_" + airfield.getName().toUpperCase())) {
						buttonTitle = getString(R.string.airport_diagram);
					}
					else if (doc.getName().startsWith("CHART_IAC_" + airfield.getName().toUpperCase())) {
						buttonTitle = getString(R.string.approach_plate);
					}
					else if (doc.getName().matches(starRegex)){
						Pattern pattern = Pattern.compile(starRegex);
						
						Matcher matcher = pattern.matcher(doc.getName());
						
						if(matcher.find()){
							String starName = matcher.group(1);
							buttonTitle = String.format(getString(R.string.star_pcs), starName);
						}
					}
					else if (doc.getName().matches(sidRegex)){
						Pattern pattern = Pattern.compile(sidRegex);
						
						Matcher matcher = pattern.matcher(doc.getName());
						
						if(matcher.find()){
							String starName = matcher.group(1);
							buttonTitle = String.format(getString(R.string.sid_pcs), starName);
						}
					}else if (doc.getName().matches(miscDocRegex)){
						Pattern pattern = Pattern.compile(miscDocRegex);
						
						Matcher matcher = pattern.matcher(doc.getName());
						
						if(matcher.find()){
							String starName = matcher.group(1);
							buttonTitle = starName;
						}
					}
					
					// Files that contain the name but fit no prefix or pattern get no row.
					if (buttonTitle != null) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);	
	        			View chartItem = inflater.inflate(R.layout.af_info_chart_item, null);
	        			Button showMapBtn = (Button) chartItem.findViewById(R.id.afInfoShowChartBtn);
	        			
	        			showMapBtn.setTag(doc);
	        			showMapBtn.setText(buttonTitle);
	        			
	        			TextView outdatedMapLbl = (TextView) chartItem.findViewById(R.id.afInfoOutdatedChartLbl);
	        			TextView userDocHeading = (TextView) chartItem.findViewById(R.id.afInfoUserDocsHeadingTxt);

	        			outdatedMapLbl.setVisibility(View.GONE);
	        			
	        			// Only the first user document row shows its heading, so the section gets
	        			// one heading above all user documents.
	        			if (!shownHeading) {
		        			userDocHeading.setVisibility(View.VISIBLE);
		        			shownHeading = true;
	        			}
	        			
	        			((LinearLayout) findViewById(R.id.afInfoChartsLayout)).addView(chartItem);
					}
				}
			}

		}
	}
	
	/**
	 * Reads the aerodrome's NOTAM file, in which each NOTAM block starts with a line beginning
	 * "###", and fills the list with one entry per block.
	 */
	private void showNotams(){
		String notamFilename = FileUtils.getAppDirPath(this, "documents") + "/" +
							NotamProcessorFactory.filenameForAirfieldNotams(airfield.getName());			
		File notamFile = new File(notamFilename);

		if (notamFile.exists() && notamFile.canRead()) {
			findViewById(R.id.afInfoNoNotamLbl).setVisibility(View.GONE);
			
			try {
				BufferedReader reader = new BufferedReader(new FileReader(notamFile));
				
				String line;
				ArrayList<String> notam = new ArrayList<String>();
				ListView list = (ListView) findViewById(R.id.afInfoNotamList);
				
				// A file older than 24 hours (86,400,000 ms) gets a warning header above the list.
				if ((System.currentTimeMillis() - notamFile.lastModified()) > NOTAM_MAX_HOUR_AGE * 60 * 60 * 1000) {
					TextView warning = new TextView(this);
					warning.setText(String.format(getString(R.string.warning_outdated_notam), NOTAM_MAX_HOUR_AGE));
					int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, NOTAM_LIST_HEADER_VIEW_PADDING, getResources().getDisplayMetrics());
					warning.setPadding(0, padding, 0, padding);
					warning.setTextAppearance(this, R.style.DefaultWarningText);
					warning.setGravity(Gravity.CENTER_HORIZONTAL);
					// The header is added before setAdapter runs; older list views accept header
					// views only before an adapter is set.
					list.addHeaderView(warning);
				}
				
				NotamListAdapter adapter = new NotamListAdapter(this);
				
				list.setAdapter(adapter);
				
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("###") && notam.size() > 0) {
						adapter.add(notam);
						Log.v(this, "Added notam \"%s\"...", notam.get(0));
						notam = new ArrayList<String>();
					}
					
					// Blank lines are dropped so they do not shift the id/dates/content positions
					// used by the adapter.
					if (!line.trim().isEmpty()) {
						notam.add(line);
					}
				}
				
				// The last block has no following "###" line, so it is flushed after end of file.
				if (!notam.isEmpty()) {
					adapter.add(notam);
					Log.v(this, "Added notam \"%s\"...", notam.get(0));
				}
				
				reader.close();
			} catch (IOException e) {
				Log.e(this, e, "Got %s %s while showing NOTAMS... NOTAMs won't show", 
						e.getClass().getSimpleName(), e.getMessage());
			}			
		}
	}
	
	private static class NotamListAdapter extends ArrayAdapter<ArrayList<String>> {
		
		public NotamListAdapter(Context context) {
			super(context, R.layout.notam_item, R.id.hidden);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// A recycled row is reused as is; every label set here is overwritten for the new
			// item, except that the id and dates labels keep old text when the item is too short
			// to have those lines.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				v = inflater.inflate(R.layout.notam_item, null);
			}

			List<String> notam = getItem(position);
			
			if (!notam.isEmpty()) {
				((TextView) v.findViewById(R.id.notamIdLbl)).setText(notam.get(0));
			}
			
			if (notam.size() > 1) {
				((TextView) v.findViewById(R.id.notamDatesLbl)).setText(notam.get(1));
			}
			
			StringBuilder content = new StringBuilder();
			
			// Joins lines from index 2 on with newlines and no trailing one; a four-line item
			// gives "line2\nline3".
			for (int i = 2; i < notam.size(); i++) {
				content.append(notam.get(i));
				
				if (i < notam.size() - 1) {
					content.append("\n");
				}
			}
			
			((TextView) v.findViewById(R.id.notamContentLbl)).setText(content.toString());
			
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View sender) {
					TextView contentTxt = (TextView) sender.findViewById(R.id.notamContentLbl);
					
					if (contentTxt != null ) {
						
						// setSingleLine(true) installs a transformation method and
						// setSingleLine(false) removes it, so a null method means the text is
						// expanded and each tap toggles between one line and full text.
						if (contentTxt.getTransformationMethod() == null) {
							contentTxt.setSingleLine(true);
						}
						else {
							contentTxt.setSingleLine(false);
						}
					}
				}
			});
			
			return v;
		}		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * The position indexes nearbyAirfields, and the station's METAR and TAF file names are built
	 * from its name in the same way as in showWeatherInfos.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Log.v(this, "Selected %d...", position);

		String docDirPath = FileUtils.getAppDirPath(this, "documents");
		String metarFilename =  "METAR_" + nearbyAirfields.get(position).getName() + ".TXT";
		String tafFilename =  "TAF_" + nearbyAirfields.get(position).getName() + ".TXT";
		File metarFile = new File(docDirPath, metarFilename);
		File tafFile = new File(docDirPath, tafFilename);
		
		if (metarFile.exists()  && metarFile.canRead()) {
			loadWeatherFile(metarFile, 0);
			findViewById(R.id.afInfoMetarBlock).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.afInfoMetarBlock).setVisibility(View.GONE);
		}
		
		if (tafFile.exists() && tafFile.canRead()) {
			loadWeatherFile(tafFile, 1);
			findViewById(R.id.afInfoTafBlock).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.afInfoTafBlock).setVisibility(View.GONE);
		}

		TextView warning = (TextView) findViewById(R.id.afInfoOutdatedWeatherLbl);
		// A file is stale when last modified more than 6 hours (21,600,000 ms) ago; a missing or
		// unreadable file never triggers the warning.
		boolean obsoleteMetarFile = metarFile.exists() && metarFile.canRead() &&
				metarFile.lastModified() < (System.currentTimeMillis() - WEATHER_MAX_HOUR_AGE * 60 * 60 * 1000);
		boolean obsoleteTafFile = tafFile.exists() && tafFile.canRead() &&
				tafFile.lastModified() < (System.currentTimeMillis() - WEATHER_MAX_HOUR_AGE * 60 * 60 * 1000);
		
		if (obsoleteMetarFile || obsoleteTafFile) {
			warning.setVisibility(View.VISIBLE);
			warning.setText(String.format(getString(R.string.warning_outdated_weather), WEATHER_MAX_HOUR_AGE));
		}
		else {
			warning.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills the weather source spinner: the aerodrome itself first if it has a METAR or TAF file,
	 * then nearby aerodromes that have one.
	 */
	private void showWeatherInfos() {
		nearbyAirfields = new ArrayList<Waypoint>();
		
		Spinner sourceSpnr = (Spinner) findViewById(R.id.afInfoWeatherSourceSpnr);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		String docDirPath = FileUtils.getAppDirPath(this, "documents");
		String metarFilename =  "METAR_" + airfield.getName() + ".TXT";
		String tafFilename =  "TAF_" + airfield.getName() + ".TXT";
		File metarFile = new File(docDirPath, metarFilename);
		File tafFile = new File(docDirPath, tafFilename);
		
		if ((metarFile.exists() && metarFile.canRead())  ||
				(tafFile.exists() && tafFile.canRead())) {
			nearbyAirfields.add(airfield);
			adapter.add(airfield.getName() + "-" + airfield.getDescription());
		}

		DataHelper db = FAApplication.getSharedDatabase();
		String[] afAdType = { "AF.AD" };
		
		// The pivot query is limited to "AF.AD" points within the same radius used as the cutoff
		// below.
		Cursor csr = db.getPointsFromPivot((float) airfield.getLatitude(), (float) airfield.getLongitude(),
				(int) WEATHER_STATION_MAX_DISTANCE, 0, afAdType, (String) null);
		
		csr.moveToFirst();
		
		while(!csr.isAfterLast()){
			Waypoint thisAirfield = new Waypoint(csr);
			
			metarFilename =  "METAR_" + thisAirfield.getName() + ".TXT";
			tafFilename =  "TAF_" + thisAirfield.getName() + ".TXT";
			metarFile = new File(docDirPath, metarFilename);
			tafFile = new File(docDirPath, tafFilename);
			// The distance is shown rounded by %.0f, so 42.4 appears as "42" followed by the
			// display unit.
			float dist = airfield.distanceTo(thisAirfield);
			
			// The aerodrome itself is skipped by name because it was already handled above the
			// loop.
			if (!airfield.getName().equals(thisAirfield.getName()) &&
					dist < WEATHER_STATION_MAX_DISTANCE &&
					((metarFile.exists() && metarFile.canRead())  ||
							(tafFile.exists() && tafFile.canRead()))) {
				nearbyAirfields.add(thisAirfield);
				
				String displayAf = String.format("%s-%s (%.0f%s)", thisAirfield.getName(), thisAirfield.getDescription(), 
						dist, FALocation.getDispayedDistanceUnit());
				adapter.add(displayAf);
			}
			
			csr.moveToNext();
			
			// Checked after each row, so the spinner holds at most six stations, counting the
			// aerodrome itself.
			if (nearbyAirfields.size() >= 6) {
				break;
			}
		}
		
		csr.close();
		
		if (nearbyAirfields.size() == 0) {
			findViewById(R.id.afInfoWeatherContent).setVisibility(View.GONE);
			findViewById(R.id.afInfoNoWeatherLbl).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.afInfoWeatherContent).setVisibility(View.VISIBLE);
			findViewById(R.id.afInfoNoWeatherLbl).setVisibility(View.GONE);

			sourceSpnr.setAdapter(adapter);
			
			// Selects the first source; the selection listener set in onLoadResources then loads
			// that station's files.
			sourceSpnr.setSelection(0, true);
		}
	}
	
	/**
	 * Puts the frequencies and runways fragment into the arrival tab container, passing the
	 * aerodrome name as its code and tagging it with the fragment's class name.
	 */
	private void showAfInfo() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		AfFreqAndRunwaysFrgmnt freqRunwaysFrgmnt = new AfFreqAndRunwaysFrgmnt();
		
		Bundle args = new Bundle();
		
		args.putCharSequence(AfFreqAndRunwaysFrgmnt.EXTRA_AIRFIELD_CODE, airfield.getName());
		
		freqRunwaysFrgmnt.setArguments(args);
		transaction.replace(R.id.afInfoArrivalTab, freqRunwaysFrgmnt, freqRunwaysFrgmnt.getClass().getSimpleName());
		transaction.commit();
	}
	
	/**
	 * Copies a text file into the METAR or TAF label, joining lines with newlines and adding no
	 * trailing one. A missing file only prints a stack trace and leaves the label unchanged, while
	 * other read errors replace the label's text with the error message.
	 */
	private void loadWeatherFile(File file, int data) {
		TextView txt;
		
		if (data == METAR) {
			txt = (TextView) findViewById(R.id.afInfoMetarContentLbl);
		}
		else {
			txt = (TextView) findViewById(R.id.afInfoTafContentLbl);
		}
		
		try {
			BufferedReader reader = new BufferedReader( new FileReader(file));
			String        line  = null;
			StringBuilder content = new StringBuilder();
			
			while ((line = reader.readLine()) != null) {
				if (content.length() > 0) {
					content.append("\n");
				}

				content.append(line);
			}
			
			txt.setText(content.toString());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			txt.setText(String.format("%s error while decoding file...\n%s.", e.getClass().getSimpleName(), e.getMessage()));
		}
	}

	public void showMap(View v) {
		// Rows from both chart sources keep their File in the button tag; a view without one is
		// ignored.
		if (v.getTag() != null && v.getTag() instanceof File) {
			File docFilePath = (File) v.getTag();
			Uri path = Uri.fromFile(docFilePath); 
			Intent intent = new Intent(Intent.ACTION_VIEW);
			
			// The suffix test is case-sensitive and needs no dot, so "chart.PNG" is opened as a
			// PDF.
			if (docFilePath.getName().endsWith("png")) {
				intent.setDataAndType(path, "image/png");
			}
			else {
				intent.setDataAndType(path, "application/pdf");
			}
			
			try { 
				// A negative request code means no result is delivered back to this activity.
				startActivityForResult(intent, -1); 
			} 
			catch (ActivityNotFoundException e) { 
				showOkDialog(getString(R.string.error), String.format(getString(R.string.no_pdf_reader_msg), ((File) v.getTag()).getAbsolutePath())); 
			}
		}
	}
}
