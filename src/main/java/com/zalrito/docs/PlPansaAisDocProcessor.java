/*
 * Lists the diagram and visual approach chart for a Polish airfield waypoint, with both URLs built
 * by formatting the waypoint name into fixed patterns. No keystore and no post-processing are
 * needed. Only "AF.AD" waypoints produce documents, always two of them, diagram first.
 */
package com.zalrito.docs;

import android.content.Context;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.navigation.Waypoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class PlPansaAisDocProcessor extends DocProcessorFactory.DocProcessor {
	private static final String ALT_AD_VAC_URL_FORMAT = "http://ais.pansa.pl/aip/aippliki/EP_AD_2_%s_7-2-1_en.pdf";
	private static final String AD_VAC_URL_FORMAT = "http://ais.pansa.pl/aip/aippliki/EP_AD_2_%s_7-3-1_en.pdf";
	private static final String AD_DIAG_URL_FORMAT = "http://ais.pansa.pl/aip/aippliki/EP_AD_2_%s_1-1-1_en.pdf";

	/**
	 * Airfields listed here take their approach chart from the alternate pattern.
	 */
	private static final String[] ALT_ADS = { "EPBY", "EPLL", "EPRA", "EPRZ",
			"EPWA", "EPWR" };

	@Override
	public int getBksSSLKeystoreResId() {
		return DocProcessorFactory.NO_KEYSTORE;
	}

	@Override
	public String getBksSSLKeystoreSecret() {
		return null;
	}

	@Override
	public void postProcessDocument(File f) {
		// nothing to do
	}

	@Override
	public List<Document> getDocuments(Waypoint wpt) {
		Context ctx = FAApplication.getSharedContext();
		List<Document> list = new ArrayList<Document>();
		String url;

		// A null waypoint or any other type returns an empty list.
		if (wpt != null && wpt.getType().equals("AF.AD")) {
			DocType type = DocType.CHART_AIRP_DIAG;
			url = String.format(AD_DIAG_URL_FORMAT, wpt.getName());
			Document doc = new Document(wpt);
			doc.setUrl(url);
			doc.setFilename(getFilenameFor(wpt, type));
			doc.setDocType(type);
			doc.setDocName(ctx.getString(R.string.airport_diagram));
			list.add(doc);

			type = DocType.CHART_VAC;
			// For "EPWA", the chart uses the "7-2-1" pattern; an airfield not in the list, such as
			// "EPKK", uses "7-3-1".
			if (ArrayUtils.contains(ALT_ADS, wpt.getName()))
				url = String.format(ALT_AD_VAC_URL_FORMAT, wpt.getName());
			else
				url = String.format(AD_VAC_URL_FORMAT, wpt.getName());

			Document vacDoc = new Document(wpt);
			vacDoc.setUrl(url);
			vacDoc.setFilename(getFilenameFor(wpt, type));
			vacDoc.setDocType(type);
			vacDoc.setDocName(ctx.getString(R.string.visual_approach_chart));
			list.add(vacDoc);
		}
		return list;
	}

}
