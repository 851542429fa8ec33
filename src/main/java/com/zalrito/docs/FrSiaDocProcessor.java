/*
 * Builds the download entry for an airfield's visual approach chart from a waypoint. A fixed table
 * of military airfields maps directly to full chart links. Every other ICAO airport or heliport
 * gets a URL built from the base address, a section path chosen by waypoint type, the current
 * cycle name with its halves swapped, and the waypoint name. The result is a list holding at most
 * one chart document.
 */
package com.zalrito.docs;

import android.content.Context;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.zalrito.navigation.Waypoint;
import com.zalrito.utils.AiracCycle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FrSiaDocProcessor extends DocProcessorFactory.DocProcessor {
	private static final String BASE_URL = "https://www.sia.aviation-civile.gouv.fr/aip/enligne/Atlas-VAC/PDF_AIPparSSection/";
	/**
	 * Keyed by waypoint name; a hit here replaces the whole built URL, so neither the cycle nor
	 * the type is used for these airfields. It is wrapped unmodifiable once the static block has
	 * filled it.
	 */
	private static final Map<String, String> DIRCAM_VACS;
	
	static {
		Map<String, String> urls = new HashMap<String, String>();
		urls.put("LFBC", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_cazaux_lfbc.pdf");
		urls.put("LFBG", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_cognac_chateaubernard_lfbg.pdf");
		urls.put("LFBM", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_mont_de_marsan_lfbm.pdf");
		urls.put("LFKS", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_solenzara_lfks.pdf");
		urls.put("LFMC", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_le_luc_le_cannet_lfmc.pdf");
		urls.put("LFMI", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_istres_le_tube_lfmi.pdf");
		urls.put("LFMO", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_orange_caritat_lfmo.pdf");
		urls.put("LFMY", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_salon_lfmy.pdf");
		urls.put("LFOA", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_avord_lfoa.pdf");
		urls.put("LFOC", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_chateaudun_lfoc.pdf");
		urls.put("LFOE", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_evreux_fauville_lfoe.pdf");
		urls.put("LFOJ", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_orleans_bricy_lfoj.pdf");
		urls.put("LFPC", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_creil_lfpc.pdf");
		urls.put("LFPV", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_villacoublay_velizy_lfpv.pdf");
		urls.put("LFQE", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_etain_rouvres_lfqe.pdf");
		urls.put("LFQP", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_phalsbourg_bourscheid_lfqp.pdf");
		urls.put("LFRH", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_lorient_lann_bihoue_lfrh.pdf");
		urls.put("LFRI", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_la_roche_sur_yon_les_ajoncs_lfri.pdf");
		urls.put("LFRL", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_lanveoc_poulmic_lfrl.pdf");
		urls.put("LFSI", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_saint_dizier_robinson_lfsi.pdf");
		urls.put("LFSO", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_nancy_ochey_lfso.pdf");
		urls.put("LFSX", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_luxeuil_saint_sauveur_lfsx.pdf");
		urls.put("LFTH", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_hyeres_le_palyvestre_lfth.pdf");
		urls.put("LFXQ", "http://www.dircam.air.defense.gouv.fr/images/stories/Doc/AVUE/avue_coetquidan_lfxq.pdf");
		DIRCAM_VACS = Collections.unmodifiableMap(urls);
	}

	@Override
	public int getBksSSLKeystoreResId() {
		// Unlike a processor that returns NO_KEYSTORE, this one points at a keystore bundled as a
		// raw resource.
		return R.raw.sia_keystore;
	}

	@Override
	public String getBksSSLKeystoreSecret() {
		return "mysecret";
	}

	@Override
	public void postProcessDocument(File f) {
		// nothing to do
	}

	@Override
	public List<Document> getDocuments(Waypoint wpt) {
		Context ctx = FAApplication.getSharedContext();
		List<Document> list = new ArrayList<Document>();
		String url = BASE_URL;
		
		// A null waypoint or one that is not an ICAO airport yields an empty list, never null.
		if (wpt == null || !wpt.isIcaoAirport())
			return list;
		
		if (DIRCAM_VACS.containsKey(wpt.getName())) {
			url = DIRCAM_VACS.get(wpt.getName());
		} else {
			// Only the types "AF.AD" and "AF.H" add a section path; any other type goes straight
			// from the base address to the cycle segment.
			if (wpt.getType().equals("AF.AD"))
				url += "VAC/AD/2/";
			else if (wpt.getType().equals("AF.H"))
				url += "VAC%20HELISTATIONS/AD/3/";

			String airacName = AiracCycle.currentNonAiracCycle();
			// the two parts of the cycle name are swapped in the URL
			url += airacName.substring(3, 5) + airacName.substring(0, 2);
			url += "_AD-";

			// For an "AF.AD" waypoint named "LFAB", the tail becomes "_AD-2.LFAB.pdf" after the
			// "VAC/AD/2/" path and the swapped cycle.
			if (wpt.getType().equals("AF.AD"))
				url += "2." + wpt.getName();
			else if (wpt.getType().equals("AF.H")) {
				url += "3.";
				// For some heli stations, name starts with "LF"...
				if(wpt.getName().startsWith("LF"))
					url += wpt.getName().replaceFirst("LF", "");
				else
					url += wpt.getName();
			}
			url += ".pdf";
		}
		
		// The filename comes from the waypoint and chart type, not from the URL, so the military
		// and built links save under the same local name.
		Document vacDoc = new Document(wpt);
		vacDoc.setUrl(url);
		vacDoc.setFilename(getFilenameFor(wpt, DocType.CHART_VAC));
		vacDoc.setDocType(DocType.CHART_VAC);
		vacDoc.setDocName(ctx.getString(R.string.visual_approach_chart));
		list.add(vacDoc);
		return list;
	}

}
