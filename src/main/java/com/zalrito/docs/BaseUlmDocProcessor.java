/*
 * Builds at most one chart document for a waypoint, and only when the waypoint's type is "AF.UL".
 * The download URL is the base address followed by the waypoint name and ".pdf". Documents need no
 * post-processing, and downloads use no custom SSL keystore.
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
 * Document processor providing the ultralight airfield charts.
 *
 */
public class BaseUlmDocProcessor extends DocProcessorFactory.DocProcessor {
	private final static String BASE_URL="http://basulm.ffplum.info/PDF/";
	
	
	
	/**
	 * Return the list of documents for the waypoint.
	 */
	@Override
	public List<Document> getDocuments(Waypoint wpt) {
		Document doc;
		Context context;
		ArrayList<Document> documents;

		context=FAApplication.getSharedContext();
		documents=new ArrayList<Document>();

		/* Ultralight Approved Airfield chart */
		String url=BASE_URL;
		
		// A null waypoint or any other type returns an empty list. For example, a waypoint named
		// "ABC" gets BASE_URL + "ABC.pdf", and its local filename comes from getFilenameFor with
		// the ultralight chart type.
		if ( (wpt!=null) && wpt.getType().equals("AF.UL") ) {
			url=url+wpt.getName()+".pdf";
			doc=new Document(wpt);
			doc.setUrl(url);
			doc.setFilename(getFilenameFor(wpt, DocType.CHART_UL_AF));
			doc.setDocType(DocType.CHART_UL_AF);
			doc.setDocName(context.getString(R.string.ultralight_airfields_chart)); 
			documents.add(doc);
		}
		
		return(documents);
	}


	@Override
	public void postProcessDocument(File doc) {
		/* No post-processing needed */
	}


	@Override
	public int getBksSSLKeystoreResId() {
		return(DocProcessorFactory.NO_KEYSTORE);
	}


	@Override
	public String getBksSSLKeystoreSecret() {
		return(null);
	}

}
