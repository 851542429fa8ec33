/*
 * Builds, on a worker thread, the list of documents to fetch for airports and writes it to the
 * shared database, with a spinner shown meanwhile and the outcome reported afterwards.
 * onPreExecute shows a non-cancelable dialog. doInBackground, unless the clock is past a fixed
 * cutoff, runs one transaction around two steps. downloadDocumentCatalog caches the remote catalog
 * in a private file. writeAirportsDocumentListToDb picks airports according to halfWidth and
 * passes each one to addDocForWaypoint, which gets a processor from DocProcessorFactory and stores
 * each subscribed document as a "doc" record. Counters and message fields filled on the worker
 * thread are then read by onPostExecute to choose the observer result, dialogs and toast.
 */
package com.zalrito.docs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.db.DataHelper;
import com.zalrito.exceptions.CannotAccessFileException;
import com.zalrito.exceptions.InvalidRecordException;
import com.zalrito.fragments.aip_subsc.DocTypeSubscriptionsFrgmnt;
import com.zalrito.navigation.Leg;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Waypoint;
import com.zalrito.tools.AsyncTaskObserver;
import com.zalrito.utils.Constants;
import com.zalrito.utils.FileUtils;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.ixvovo.commons.application.CrashHandler;
import com.ixvovo.commons.http.HttpRequest;
import com.ixvovo.commons.http.HttpResult;
import com.ixvovo.commons.json.JsonUtils;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android-specific AsyncTask that builds a list of documents for the airports in the database,
 * and stores it in db.
 *
 */
public class CreateDocListAsyncTask extends AsyncTask<Void, Integer, Boolean> {

	private ProgressDialog progressDlg;
	/**
	 * nbDocs counts subscribed documents written (updated or inserted), nbNewDocs only those
	 * inserted, nbAirports the airports processed, and nbFpn the flight plans read that have at
	 * least one leg; only nbDocs is reset in onPreExecute, the rest start at zero per instance.
	 */
	private int nbDocs = 0, nbNewDocs = 0, nbAirports = 0, nbFpn = 0;
	private Context context;
	private DataHelper db; 
	private String toastMessage;
	/**
	 * Holds the SQLiteException caught in doInBackground so onPostExecute, on the UI thread, can
	 * show it in a dialog.
	 */
	private Exception dbException;
	/**
	 * -1 selects every airport, 0 the endpoints of the saved flight plan legs, and any other value
	 * the airports within that distance of those legs (logged as nm).
	 */
	private int halfWidth;
	private AsyncTaskObserver observer;
	/**
	 * Checked with String.contains in addDocForWaypoint, so a type counts as subscribed whenever
	 * its asString value appears anywhere in this string.
	 */
	private String subscribedDocTypes;
	
	public CreateDocListAsyncTask(Context context, int halfWidth, AsyncTaskObserver observer) {
		this.halfWidth = halfWidth;
		this.context = context;
		this.observer = observer;
		
		SharedPreferences settings = 
				context.getSharedPreferences(context.getString(R.string.prefs_filename), 0);
		// The default filter is used only when the key is absent; a stored empty string stays
		// empty, so no document type matches.
		if( settings.contains(context.getString(R.string.pref_key_doc_subscriptions)) ) {
			subscribedDocTypes = 
					settings.getString(context.getString(R.string.pref_key_doc_subscriptions), "");
		} else {
			subscribedDocTypes = DocTypeSubscriptionsFrgmnt.DEFAULT_FILTER;
		}
	}
	
	/*
	 * Go through database, writing the relevant documents for each airport.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		/*
		 * After June 29th 2017 we announce that no documents are available...
		 */
		Boolean b;
		try {
			db = FAApplication.getSharedDatabase();
			// Past this fixed epoch-millisecond cutoff nothing is fetched or written; nbDocs stays
			// 0, so onPostExecute shows the aborted dialog.
			if( System.currentTimeMillis() > 1498780800000L ) {
				Log.v(this, "No document would be found now...");
				b = false;
			} else {
				// One transaction covers every record written; if an unchecked exception escapes,
				// setTransactionSuccessful is skipped and endTransaction rolls all of them back.
				db.beginTransaction();
				try {
					downloadDocumentCatalog();
					writeAirportsDocumentListToDb();
					if( db != null && db.isOpen() ) {
						db.setTransactionSuccessful();
					}
				} finally {
					if( db != null && db.isOpen() ) {
						db.endTransaction();
					}
				}

				// Success means at least one subscribed document was written, whether it was new
				// or only updated.
				b = nbDocs > 0;
			}
		} catch (SQLiteException e) {
			dbException = e;
			b = false;
		}
		
		return b;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		progressDlg = new ProgressDialog(context);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.setIndeterminate(true);
		progressDlg.setTitle(context.getString(R.string.create_doc_binder_task_dlg_title));
		progressDlg.setMessage(context.getString(R.string.create_doc_binder_task_dlg_msg));
		// Not cancelable, so the user waits until onPostExecute dismisses it.
		progressDlg.setCancelable(false);
		progressDlg.show();
		
		nbDocs = 0;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		try {
			progressDlg.dismiss();
		} catch( IllegalArgumentException e ) {
			// The dialog may no longer be attached to the window manager; ignore.
			Log.e(this, e, "Got %s %s while dismissing dialog in post execute... Ignoring.",  
					e.getClass().getSimpleName(), e.getMessage());
		}

		// The observer gets the doInBackground result before any error dialog or toast is shown.
		if( observer != null ) {
			observer.taskFinished(this, result);
		}
		
		if( dbException != null ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert);
			builder.setIcon(R.drawable.icon);
			builder.setTitle(R.string.db_access_error);

			String message = context.getString(R.string.could_not_open_db_aborting);
			// Appends the raw exception text after the localized message.
			message += "\n Error:\n" + dbException.getMessage(); // Do not localize!
			builder.setMessage(message);

			builder.setPositiveButton(R.string.ok, null);
			Dialog errorDialog = builder.create();
			errorDialog.show();
		}
		
		if( toastMessage != null && ! toastMessage.isEmpty() ) {
			Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
		}
		
		// Example: halfWidth 5 with no .fpn files leaves nbFpn and nbAirports at 0, giving the "no
		// fpn" message; halfWidth -1 with no airport rows gives "no airport"; airports found but
		// none with subscribed documents gives "no chart to download".
		if( nbDocs == 0 ) {
			AlertDialog.Builder builder = 
					new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert)
							.setIcon(R.drawable.icon)
							.setTitle(R.string.chart_download_aborted)
							.setPositiveButton(R.string.ok, null);
			if( nbAirports > 0 ) {
				builder.setMessage(R.string.chart_download_aborted_no_chart_to_download);
			} else {
				// -1: all airports
				if( nbFpn == 0 && halfWidth != -1) {
					builder.setMessage(R.string.chart_download_aborted_no_fpn);
				} else {
					builder.setMessage(R.string.chart_download_aborted_no_airport);
				}
			}
			builder.show();
		} else {
			Log.v(this, "Added %d docs (%d new docs, scanned %d airports in %d flight plans)...",
					nbDocs, nbNewDocs, nbAirports, nbFpn);
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		progressDlg.setProgress(values[0]);
	}

	/**
	 * Collects the legs of every ".fpn" file under directory, recursing into subdirectories and
	 * deserializing each file as a Navigation; nbFpn grows by one per plan with legs. One try
	 * wraps the whole loop, so the first stream, file or class error ends the scan of that
	 * directory and returns the legs gathered so far, while an error inside a subdirectory ends
	 * only that subdirectory's scan.
	 */
	private List<Leg> getLegsForFpInDirectory(File directory) {
		List<Leg> r = new ArrayList<Leg>();
		try {
			String fpExt = "fpn";
				
			File[] files = directory.listFiles();
			for(File file : files) {
				if( file.isDirectory() ) {
					Log.w(this, "Found sub-directory... Exploring.");
					List<Leg> subLegs = getLegsForFpInDirectory(file);
					if( subLegs != null && ! subLegs.isEmpty() ) {
						r.addAll(subLegs);
					}
				} else {
					// Only .fpn files hold serialized flight plans
					int mid = file.getName().lastIndexOf(".");
					String ext = file.getName().substring(mid + 1, file.getName().length());
					if( fpExt.equals(ext) ) {
						FileInputStream fis = new FileInputStream(file);
						ObjectInputStream ois = new ObjectInputStream(fis);
						Navigation nav = (Navigation)ois.readObject();
						ois.close();
						
						if( nav != null && nav.getFlightPlan() != null && nav.getFlightPlan().size() > 0 ) {
							nbFpn++;
							r.addAll(nav.getFlightPlan());
							Log.v(this, "Adding legs for FP %s (ALL_AIRPORTS).", file.getAbsolutePath());
						}
					}
				}
			}			
		} catch (StreamCorruptedException e) {
			Log.e(this, e, "Got %s %s while writing airport chart... Bad things will happen.",  
					e.getClass().getSimpleName(), e.getMessage());
		} catch (OptionalDataException e) {
			Log.e(this, e, "Got %s %s while writing airport chart... Bad things will happen.",  
					e.getClass().getSimpleName(), e.getMessage());
		} catch (FileNotFoundException e) {
			Log.e(this, e, "Got %s %s while writing airport chart... Bad things will happen.",  
					e.getClass().getSimpleName(), e.getMessage());
		} catch (IOException e) {
			Log.e(this, e, "Got %s %s while writing airport chart... Bad things will happen.",  
					e.getClass().getSimpleName(), e.getMessage());
		} catch (ClassNotFoundException e) {
			Log.e(this, e, "Got %s %s while writing airport chart... Bad things will happen.",  
					e.getClass().getSimpleName(), e.getMessage());
		}

		return r;
	}
	
	/*
	 * Writes the documents of the relevant airports to db.
	 * 
	 * halfWidth -1: all airports; 0: departure/destination airports of the flight plan legs;
	 * otherwise: airports within halfWidth of the flight plan legs.
	 */
	private void writeAirportsDocumentListToDb() {
		// Epoch seconds, passed to addDocForWaypoint as requestTime.
		long nowUnix = System.currentTimeMillis() / 1000;

		if( halfWidth == -1 ) {
			addDocsForAllWaypoints();
		} else {
			List<Leg> legs = new ArrayList<Leg>();
			try {
				// If the "flightplans" directory cannot be accessed, legs stays empty: mode 0 then
				// adds nothing and the corridor search matches no airport.
				File fpDirectory = FileUtils.getWritableAppDir(context, "flightplans");
				legs.addAll(getLegsForFpInDirectory(fpDirectory));
			} catch (CannotAccessFileException e) {
				Log.e(this, e, "Got %s %s while writing airport chart... Bad things will happen.",  
						e.getClass().getSimpleName(), e.getMessage());
			}

			// nbAirports is not incremented in this branch, and a waypoint that ends one leg and
			// starts the next is passed to addDocForWaypoint twice.
			if( halfWidth == 0 ) {
				for(Leg leg : legs) {
					addDocForWaypoint(leg.getFrom(), nowUnix);
					addDocForWaypoint(leg.getTo(), nowUnix);
				}
			} else {
				Cursor airportsCsr = db.getPoints("AF.%", "%", "%");
				airportsCsr.moveToFirst();

				try {
					while( ! airportsCsr.isAfterLast() ) {
						Waypoint point = new Waypoint(airportsCsr);

						for(Leg leg : legs) {
							float legHeading = leg.getFrom().bearingTo(leg.getTo());
							// An airport is skipped for a leg unless it is within halfWidth of
							// either end, or sits between the ends (region -1 from the start, 1
							// from the end) with a course deviation below halfWidth; values are
							// truncated to int first. Example with halfWidth 5: 3.7 from the start
							// gives 3, so it is kept; 12 from both ends but alongside with
							// deviation 4.9 gives 4, so it is kept too.
							if( (point.getRegion(leg.getFrom(), legHeading) != -1 
											|| point.getRegion(leg.getTo(), legHeading) != 1
											|| (int)Math.abs(point.getCourseDeviation(leg.getFrom(), leg.getTo())) >= halfWidth)
									&& (int)point.distanceTo(leg.getFrom()) >= halfWidth
									&& (int)point.distanceTo(leg.getTo()) >= halfWidth ) {
								continue;
							}
							nbAirports++;
							
							String addedDocs = addDocForWaypoint(point, nowUnix);
							if( addedDocs != null ) {
								Log.v(this, "Added %s for airport %s (%s).",
										addedDocs, point.getName(),halfWidth == 0 ? "ROUTE_AIRPORTS" :
											String.format("HALF_WIDTH = %dnm", halfWidth));
							} else {
								Log.w(this, "No document for airport %s (country = %s) (%s).", 
										point.getName(), point.getCountry(), 
										halfWidth == 0 ? "ROUTE_AIRPORTS" : 
											String.format("HALF_WIDTH = %dnm", halfWidth));
							}
							// Stops at the first matching leg, so an airport near several legs is
							// processed and counted once.
							break;
						}

						airportsCsr.moveToNext();
					}
				} catch( SQLiteException e ) {
					e.printStackTrace();
				}
				airportsCsr.close();
			}
		}
	}
	
	/**
	 * Processes every airport row regardless of flight plans; no try here, so a SQLiteException
	 * reaches doInBackground and is reported in the dialog.
	 */
	private void addDocsForAllWaypoints() {
		long nowUnix = System.currentTimeMillis() / 1000;

		Cursor airportsCsr = db.getPoints("AF.%", "%", "%");
		airportsCsr.moveToFirst();
		
		while( ! airportsCsr.isAfterLast() ) {
			nbAirports++;
			Waypoint wpt = new Waypoint(airportsCsr);

			String addedDocs = addDocForWaypoint(wpt, nowUnix);
			if( addedDocs != null ) {
				Log.v(this, "Added %s for airport %s (ALL_AIRPORTS).",
						addedDocs, wpt.getName());
			} else {
				Log.w(this, "No document for airport %s (ALL_AIRPORTS).", wpt.getName());
			}
			
			airportsCsr.moveToNext();
		}
		airportsCsr.close();
	}
	
	/*
	 * Writes the subscribed documents of the point to db; returns their types, or null if none.
	 */
	private String addDocForWaypoint(Waypoint point, long requestTime) {
		String[] docKeys = 
				new String[] { "country_code", "doc_type", "name", "doc_name", "doc_version" };
		String[] docKeyValues = new String[5]; 

		String addedDocs = null;
		
		DocProcessorFactory.DocProcessor processor = DocProcessorFactory.getProcessorFor(point);
		if( processor == null ) {
			Log.v(this, "No processor for %s", point.toString());
			addedDocs = null;
		} else {
			List<Document> documents = processor.getDocuments(point);
			
			for(Document document : documents) {
				DocType docType = document.getDocType();
				boolean subscribed;
				
				// Ultralight fields are filtered on the CHART_UL_AF subscription, whatever type
				// their documents carry.
				if( "AF.UL".equals(point.getType()) ) {
					subscribed = subscribedDocTypes.contains(DocType.CHART_UL_AF.asString());
				} else {
					subscribed = subscribedDocTypes.contains(docType.asString());
				}
				
				if( subscribed ) {
					ContentValues cv = document.getRecord();
					// Stamped with the current time in seconds rather than requestTime.
					cv.put("download_request_date", System.currentTimeMillis() / 1000);

					docKeyValues[0] = cv.getAsString("country_code");
					docKeyValues[1] = cv.getAsString("doc_type");
					docKeyValues[2] = cv.getAsString("name");
					docKeyValues[3] = cv.getAsString("doc_name");
					docKeyValues[4] = cv.getAsString("doc_version");

					// A row matches only when country, type, name, document name and version all
					// match, so a new version is inserted as a new row; r 0 means nothing matched.
					int r = db.updateRecordWithKeys("doc", docKeys, docKeyValues, cv);
					if( r == 0 ) {
						try {
							db.insertOrUpdate("doc", cv);
							nbNewDocs++;
						} catch (InvalidRecordException e) {
							Log.e(this, e, 
									"Got %s %s while writing document... This really should not happen.",  
									e.getClass().getSimpleName(), e.getMessage());
						}
					}

					if( addedDocs == null ) {
						addedDocs = docType.asString();
					} else {
						addedDocs = String.format("%s, %s", addedDocs, docType.asString());
					}

					// Counted even if the insert above failed, so nbDocs can exceed the records
					// actually stored.
					nbDocs++;
				}
			}
		}
		
		return addedDocs;
	}
	
	/**
	 * Runs only while a network is connected or connecting; otherwise it returns silently and
	 * leaves any earlier cached file. On success, each catalog entry gets a filename and the whole
	 * list is serialized to "documents.daily" in the private "documents" directory, replacing the
	 * previous file. Failures set toastMessage and do not stop the airport step.
	 */
	private void downloadDocumentCatalog() {
		final Context context = FAApplication.getSharedContext();
		
		ConnectivityManager cm = 
		        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnectedToNetwork = 
				 activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		
		if( isConnectedToNetwork ) {
			final String catalogUrl = "http://data.docs-catalog.example/documents/documents.daily.json";
			
			HttpResult httpResult = HttpRequest.get(catalogUrl, null, null);
			if( ! httpResult.hasException() && httpResult.getStatusCode() == 200 ) {
				Map<DeserializationFeature, Boolean> deserializations = new HashMap<DeserializationFeature, Boolean>();
				// Tells Jackson not to fail on properties that are explicitly ignored.
				deserializations.put(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
				
				try {
					List<Document> documents = JsonUtils.convertJsonToCollection(
							httpResult.getContentAsString(), Document.class, deserializations,
							"yyyy-MM-dd HH:mm:ss", Constants.JSON_TIME_ZONE);
					Log.v(this, "Got %d documents... Setting document names and saving locally.", documents.size());
					
					for(Document doc : documents) {
						String url = doc.getUrl();
						String extension;
						// The suffix check is case-sensitive: a URL ending in "x.png" gives png,
						// but one ending in "x.PNG" gives pdf.
						if( url.endsWith("png") ) {
							extension = "png";
						} else {
							extension = "pdf";
						}
						
						String sanitizedName = doc.getDocName().replace("/", "_");
						// Example: type code "VAC", waypoint "EBBR" and doc name "AD 2/1" give
						// "VAC_EBBR_AD 2_1.pdf"; a null part prints as "null".
						String filename = String.format("%s_%s_%s.%s",
								toFilenamePart(doc.getDocTypeCode()), toFilenamePart(doc.getWpName()),
								sanitizedName, extension);
						doc.setFilename(filename);
					}
					
					File directory = FileUtils.getPrivateWritableDir(context, "documents");
					File destFile = new File(directory, "documents.daily");
					
					FileOutputStream fos = new FileOutputStream(destFile);
					ObjectOutputStream os = new ObjectOutputStream(fos);
					os.writeObject(documents);
					os.close();
					fos.close();
				} catch (IOException e) {
					Log.e(this, e, 
							"Got %s %s while deserializing JSON for document catalog...\n" +
							"----------------------- JSON -----------------------\n" +
							"%s\n" +
							"-------------------- END OF JSON -------------------",  
							e.getClass().getSimpleName(), e.getMessage(), 
							httpResult.getContentAsString());
					toastMessage = context.getString(R.string.unable_to_retrieve_document_catalog);
					CrashHandler.sendHandledException("DESERIALIZING_DOCUMENT_CATALOG", 
							String.format("Got %s %s while deserializing JSON for document catalog...",  
							e.getClass().getSimpleName(), e.getMessage()), e);
				}				
			} else {
				// Any status other than 200 counts as a failure, as does a transport exception.
				String message;
				if( httpResult.hasException() ) {
					Exception e = httpResult.getException(); 
					message = String.format("Got %s %s while requesting document catalog (%s)...",
							e.getClass().getSimpleName(), e.getMessage(), catalogUrl);
					Log.e(this, e, message);
				} else {
					message = String.format("Got %d %s while requesting document catalog (%s)...",
							httpResult.getStatusCode(), httpResult.getStatusMessage(), catalogUrl);
					Log.e(this, message);
				}
				
				toastMessage = context.getString(R.string.unable_to_retrieve_document_catalog);
			}
		}
	}

	private static String toFilenamePart(String value) {
		// Null passes through; both slash kinds become underscores, e.g. "A/B\C" gives "A_B_C".
		return value == null ? null : value.replace("/", "_").replace("\\", "_");
	}
}
