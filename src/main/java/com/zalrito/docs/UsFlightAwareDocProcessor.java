/*
 * Builds a single airport-diagram document for US airports of type AF.AD whose ICAO code starts
 * with "K", filling a URL template with the code minus that leading letter. Any other waypoint
 * gives an empty list, downloads get no post-processing, and no custom keystore is used.
 */
package com.zalrito.docs;

import android.content.Context;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.navigation.Waypoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates the URL of the airport diagram for US airports.
 * 
 */
public class UsFlightAwareDocProcessor extends DocProcessorFactory.DocProcessor {

	/**
	 * %s receives the code with its first "K" removed, so "KJFK" yields "JFK".
	 */
	static String BASE_URL = "http://flightaware.com/resources/airport/%s/APD/AIRPORT+DIAGRAM/pdf";

	@Override
	public List<Document> getDocuments(Waypoint wpt) {
		
		Context context = FAApplication.getSharedContext();
		ArrayList<Document> r = new ArrayList<Document>();
		
		// All five conditions must hold; the startsWith check guarantees that the first "K"
		// removed below is at position 0.
		if (wpt != null && wpt.isIcaoAirport() && "US".equals(wpt.getCountry())
				&& "AF.AD".equals(wpt.getType()) && wpt.getName().startsWith("K")) {
			
			// Remove the leading "K".
			String faaCode = wpt.getName().replaceFirst("K", "");
			// The three-letter result fills the single %s placeholder in BASE_URL.
			String url = String.format(BASE_URL, faaCode);
						
			// Only the airport diagram chart is included.

			Document doc = new Document(wpt);
			doc.setUrl(url);
			// The filename is tied to the CHART_AIRP_DIAG type, so it differs from other chart
			// types for the same waypoint.
			doc.setFilename(getFilenameFor(wpt, DocType.CHART_AIRP_DIAG));
			doc.setDocType(DocType.CHART_AIRP_DIAG);
			doc.setDocName(context.getString(R.string.airport_diagram));
			r.add(doc);
		}
		
		return r;
	}

	@Override
	public void postProcessDocument(File file) {
	}

	@Override
	public int getBksSSLKeystoreResId() {
		return DocProcessorFactory.NO_KEYSTORE;
	}

	@Override
	public String getBksSSLKeystoreSecret() {
		return null;
	}

}
