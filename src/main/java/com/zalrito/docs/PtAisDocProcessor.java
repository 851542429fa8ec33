/*
 * Maps Portuguese ICAO aerodrome codes to visual approach chart PDF URLs and turns a waypoint into
 * at most one chart document. The first constructor call fills a static map that every later
 * instance reuses. getDocuments looks up the upper-cased waypoint name in that map and builds a
 * CHART_VAC Document with the found URL, a filename from getFilenameFor and a localized display
 * name. Downloaded files get no post-processing, and no custom SSL keystore is supplied.
 */
package com.zalrito.docs;

import android.content.Context;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.navigation.Waypoint;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PtAisDocProcessor extends DocProcessorFactory.DocProcessor {

	/**
	 * Static, so it is shared by all instances; it stays null until the first constructor runs and
	 * is never cleared afterwards.
	 */
	private static HashMap<String, String> CHART_URLS;

	public PtAisDocProcessor() {

		// Only the first instance fills the map; later constructions see it non-null and skip the
		// whole block.
		if (CHART_URLS == null) {
			CHART_URLS = new HashMap<String, String>();

            // Keys are upper-case four-letter ICAO codes, which match the upper-casing of the
            // waypoint name done in getDocuments.
            CHART_URLS.put("LPMN", "https://www.nav.pt/docs/AIS/aerodromos/AMENDOEIRA.pdf");
            CHART_URLS.put("LPBJ", "https://www.nav.pt/docs/AIS/aerodromos/bejab0bb57cda4b86c298a71ff00009f255e.pdf");
            CHART_URLS.put("LPBR", "https://www.nav.pt/docs/AIS/aerodromos/braga02bc57cda4b86c298a71ff00009f255e.pdf");
            CHART_URLS.put("LPBG", "https://www.nav.pt/docs/AIS/aerodromos/BRAGANCA.pdf");
            CHART_URLS.put("LPCS", "https://www.nav.pt/docs/AIS/aerodromos/CASCAIS.pdf");
            CHART_URLS.put("LPCB", "https://www.nav.pt/docs/AIS/aerodromos/castelo-branco.pdf");
            CHART_URLS.put("LPCH", "https://www.nav.pt/docs/AIS/aerodromos/CHAVESAD.pdf");
            CHART_URLS.put("LPCO", "https://www.nav.pt/docs/AIS/aerodromos/COIMBRA.pdf");
            CHART_URLS.put("LPCR", "https://www.nav.pt/docs/AIS/aerodromos/CORVO.pdf");
            CHART_URLS.put("LPIN", "https://www.nav.pt/docs/AIS/aerodromos/espinhod1bc57cda4b86c298a71ff00009f255e.pdf");
            CHART_URLS.put("LPEV", "https://www.nav.pt/docs/AIS/aerodromos/EVORAAD.pdf");
            CHART_URLS.put("LPFR", "https://www.nav.pt/docs/AIS/aerodromos/FARO.pdf");
            CHART_URLS.put("LPFA", "https://www.nav.pt/docs/AIS/aerodromos/FERREIRA-DO-ALENTEJO.pdf");
            CHART_URLS.put("LPFC", "https://www.nav.pt/docs/AIS/aerodromos/FIGUEIRA-DE-CAVALEIROS.pdf");
            CHART_URLS.put("LPFL", "https://www.nav.pt/docs/AIS/aerodromos/FLORES.pdf");
            CHART_URLS.put("LPGR", "https://www.nav.pt/docs/AIS/aerodromos/GRACIOSA.pdf");
            CHART_URLS.put("LPHR", "https://www.nav.pt/docs/AIS/aerodromos/HORTA.pdf");
            CHART_URLS.put("LPLA", "https://www.nav.pt/docs/AIS/aerodromos/LAJES.pdf");
            CHART_URLS.put("LPJF", "https://www.nav.pt/docs/AIS/aerodromos/LEIRIA.pdf");
            CHART_URLS.put("LPPT", "https://www.nav.pt/docs/AIS/aerodromos/lisboaa7bd57cda4b86c298a71ff00009f255e.pdf");
            CHART_URLS.put("LPLZ", "https://www.nav.pt/docs/AIS/aerodromos/LOUSA.pdf");
            CHART_URLS.put("LPMA", "https://www.nav.pt/docs/AIS/aerodromos/Madeira.pdf");
            CHART_URLS.put("LPMI", "https://www.nav.pt/docs/AIS/aerodromos/MIRANDELA.pdf");
            CHART_URLS.put("LPMU", "https://www.nav.pt/docs/AIS/aerodromos/MOGADOURO.pdf");
            CHART_URLS.put("LPPI", "https://www.nav.pt/docs/AIS/aerodromos/PICO.pdf");
            CHART_URLS.put("LPPD", "https://www.nav.pt/docs/AIS/aerodromos/PONTA-DELGADA.pdf");
            CHART_URLS.put("LPSO", "https://www.nav.pt/docs/AIS/aerodromos/ponte-de-sor3fbe57cda4b86c298a71ff00009f255e.pdf");
            CHART_URLS.put("LPPM", "https://www.nav.pt/docs/AIS/aerodromos/portimaod7be57cda4b86c298a71ff00009f255e.pdf");
            CHART_URLS.put("LPPR", "https://www.nav.pt/docs/AIS/aerodromos/portoAD.pdf");
            CHART_URLS.put("LPPS", "https://www.nav.pt/docs/AIS/aerodromos/PORTO-SANTO.pdf");
            CHART_URLS.put("LPPN", "https://www.nav.pt/docs/AIS/aerodromos/PROENCA-A-NOVA.pdf");
            CHART_URLS.put("LPSJ", "https://www.nav.pt/docs/AIS/aerodromos/S-JORGE.pdf");
            CHART_URLS.put("LPSC", "https://www.nav.pt/docs/AIS/aerodromos/SANTA-CRUZ.pdf");
            CHART_URLS.put("LPAZ", "https://www.nav.pt/docs/AIS/aerodromos/SANTA-MARIA.pdf");
            CHART_URLS.put("LPSR", "https://www.nav.pt/docs/AIS/aerodromos/SANTAREM.pdf");
            CHART_URLS.put("LPSE", "https://www.nav.pt/docs/AIS/aerodromos/SEIA.pdf");
            CHART_URLS.put("LPVR", "https://www.nav.pt/docs/AIS/aerodromos/VILA-REAL.pdf");
            CHART_URLS.put("LPVL", "https://www.nav.pt/docs/AIS/aerodromos/VILAR-DE-LUZ.pdf");
            CHART_URLS.put("LPVZ", "https://www.nav.pt/docs/AIS/aerodromos/VISEUAD.pdf");
		}
	}

	@Override
	public List<Document> getDocuments(Waypoint wpt) {

		// The shared context is used only to resolve the localized chart name below.
		Context context = FAApplication.getSharedContext();
		ArrayList<Document> r = new ArrayList<Document>();

		// A null waypoint or one that is not an ICAO airport yields an empty list, never null.
		if (wpt != null && wpt.isIcaoAirport()) {

			// Upper-casing lets a name such as "lppt" find the "LPPT" entry; a code absent from
			// the map gives a null URL, and the document is still built and added with it.
			String url = CHART_URLS.get(wpt.getName().toUpperCase());

			Document doc = new Document(wpt);
			doc.setUrl(url);
			// The filename comes from the waypoint plus the CHART_VAC type, so the same airport
			// always maps to the same local file name.
			doc.setFilename(getFilenameFor(wpt, DocType.CHART_VAC));
			doc.setDocType(DocType.CHART_VAC);
			doc.setDocName(context.getString(R.string.visual_approach_chart));
			r.add(doc);
		}

		return r;
	}

	/**
	 * The downloaded file is left exactly as received.
	 */
	@Override
	public void postProcessDocument(File file) {

		// Do nothing.
	}

	/**
	 * NO_KEYSTORE tells the factory that these downloads need no custom BKS keystore.
	 */
	@Override
	public int getBksSSLKeystoreResId() {

		return DocProcessorFactory.NO_KEYSTORE;
	}

	/**
	 * There is no keystore, so there is no secret to return.
	 */
	@Override
	public String getBksSSLKeystoreSecret() {

		return null;
	}

}
