package com.zalrito.docs;

import com.zalrito.navigation.Waypoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Picks the document processor matching a waypoint.
 * 
 * All methods are static, there is no need to instantiate this class.
 * 
 */
public class DocProcessorFactory {
	/**
	 * These countries get their documents from the downloaded daily catalog, not from a
	 * country-specific source.
	 */
	private static String[] DOCUMENT_CATALOG_COUNTRIES = new String[] { 
			"BE", "NL", "UK", "LU", "ES", "GB", "IT"
	};
	
	public static abstract class DocProcessor {
		public abstract List<Document> getDocuments(Waypoint wp);
		
		/**
		 * Filters by enum identity. The list is empty when the waypoint has no document of that
		 * type.
		 */
		public List<Document> getDocuments(Waypoint wp, DocType docType) {
			ArrayList<Document> r = new ArrayList<Document>();
			
			for(Document d : getDocuments(wp)) {
				if( d.getDocType() == docType ) {
					r.add(d);
				}
			}
			
			return r;
		}
		
		/**
		 * Post-processes a downloaded document file.
		 * @param file
		 */
		public abstract void postProcessDocument(File file);
		
		/**
		 * Return value: a key like "R.raw.xxx", or NO_KEYSTORE.
		 * @return
		 */
		public abstract int getBksSSLKeystoreResId();
		
		/**
		 * Return value: the secret for the client certificate in the Android raw resource bks keystore. 
		 * Can be null if there is none... 
		 * @return
		 */
		public abstract String getBksSSLKeystoreSecret();
		
		protected String getFilenameFor(Waypoint wpt, DocType docType) {
			// For example, CHART_VAC and "LFPG" give "CHART_VAC_LFPG.pdf". A null waypoint gives
			// the name "unamed".
			return String.format("%s_%s.pdf", 
					docType.asString(), 
					wpt != null ? wpt.getName() : "unamed");
		}
	}
	
	/**
	 * Marks a processor that needs no client keystore. A valid raw resource id is never -1.
	 */
	public static int NO_KEYSTORE = -1;
	
	/**
	 * May return null if no processor can be found.
	 * @param wp
	 * @return
	 */
	public static DocProcessor getProcessorFor(Waypoint wp) {
		DocProcessor processor = null;
	
		// Waypoints missing a type or a country never get a processor.
		if( wp != null && wp.getType() != null && wp.getCountry() != null ) {
			// Order matters because the first match wins. The FR, US, CZ and PT sources also
			// require an ICAO airport, while the ultralight, Polish and catalog branches do not.
			if( wp.isIcaoAirport() 
					&& ( wp.getType().equals("AF.AD") 
							|| wp.getType().equals("AF.H") )
					&& wp.getCountry().equals("FR") ) {
				processor = new FrSiaDocProcessor();
			}
			else if( wp.isIcaoAirport() && wp.getType().equals("AF.AD") 
					&& wp.getCountry().equals("US") ) {
				processor = new UsFlightAwareDocProcessor();
			}
			else if( wp.isIcaoAirport() && wp.getType().equals("AF.AD")
					&& wp.getCountry().equals("CZ") ) {
				processor = new CzechAisDocProcessor();
			}
			else if( wp.isIcaoAirport() && wp.getType().equals("AF.AD")
					&& wp.getCountry().equals("PT") ) {
				processor = new PtAisDocProcessor();
			}
			else if( wp.getType().equals("AF.UL") 
					&& wp.getCountry().equals("FR") ) {
				processor = new BaseUlmDocProcessor();
			}
			else if( "AF.AD".equals(wp.getType()) 
					&& "PL".equals(wp.getCountry()) ) {
				processor = new PlPansaAisDocProcessor();
			}
			else if( "AF.AD".equals(wp.getType()) 
					&& ArrayUtils.contains(DOCUMENT_CATALOG_COUNTRIES, wp.getCountry()) ) {
				processor = new CatalogDocProcessor();
			}
		}
		
		return processor;
	}
	
	/**
	 * @param wp
	 * @return true if a processor exists for the waypoint
	 */
	public static boolean hasProcessorFor(Waypoint wp) {
		return getProcessorFor(wp) != null;
	}
}
