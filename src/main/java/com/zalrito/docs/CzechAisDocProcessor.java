/*
 * For an ICAO airport, provides one visual approach chart whose PDF address is built from the
 * lowercased airport name; any other waypoint gets an empty list. Downloads need no
 * post-processing and no client keystore.
 */
package com.zalrito.docs;

import android.content.Context;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.navigation.Waypoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CzechAisDocProcessor extends DocProcessorFactory.DocProcessor {
	private static final String BASE_URL = "http://lis.rlp.cz/vfrmanual/actual/pdf/ad-%s_map_en.pdf"; 
	
	@Override
	public List<Document> getDocuments(Waypoint wpt) {
		// Used only to get the localized document name.
		final Context context = FAApplication.getSharedContext();
		
		ArrayList<Document> r = new ArrayList<Document>();
		if( wpt != null && wpt.isIcaoAirport() ) {
			// Example: waypoint LKPR fills the %s slot with "lkpr".
			String url = String.format(BASE_URL, wpt.getName().toLowerCase());
			
			Document doc = new Document(wpt);
			
			doc.setUrl(url);
			// getFilenameFor gives "CHART_VAC_LKPR.pdf" for LKPR.
			doc.setFilename(getFilenameFor(wpt, DocType.CHART_VAC));
			doc.setDocType(DocType.CHART_VAC);
			doc.setDocName(context.getString(R.string.visual_approach_chart));
			
			r.add(doc);
		}
		
		return r;
	}

	@Override
	public void postProcessDocument(File file) {
		// Nothing to do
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
