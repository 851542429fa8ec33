/*
 * Serves documents from a catalog that is deserialized from "documents.daily" in the private
 * "documents" directory. The catalog is kept in a static list that all instances share, and it is
 * loaded on the first getDocuments call. Each call then returns the catalog entries whose waypoint
 * name equals the waypoint's name.
 */
package com.zalrito.docs;

import android.content.Context;

import com.zalrito.FAApplication;
import com.zalrito.navigation.Waypoint;
import com.zalrito.utils.FileUtils;
import com.ixvovo.commons.application.CrashHandler;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Document processor serving documents from the locally stored document catalog.
 *
 */
public class CatalogDocProcessor extends DocProcessorFactory.DocProcessor {
	/**
	 * Stays null when loading fails, so each later getDocuments call tries to read the file again.
	 */
	private static List<Document> DOC_CATALOG;
	
	
	
	@Override
	public List<Document> getDocuments(Waypoint wp) {
		List<Document> ret;
		
		ret=new ArrayList<Document>();
		if (DOC_CATALOG==null) {
			populateCatalog();
		}
		// Returns an empty list for a null waypoint, a null name, or an empty or unloaded catalog.
		// Matching uses the name only, so waypoints that share a name get the same documents.
		if ( (DOC_CATALOG!=null) && (!(DOC_CATALOG.isEmpty())) && (wp!=null) && (wp.getName()!=null)) {
			for (Document document : DOC_CATALOG) {
				if (wp.getName().equals(document.getWpName())) {
					ret.add(document);
				}
			}
		}
		
		return(ret);
	}



	@Override
	public void postProcessDocument(File doc) {
		/* no post-processing needed */
	}



	@Override
	public int getBksSSLKeystoreResId() {
		return(DocProcessorFactory.NO_KEYSTORE);
	}



	@Override
	public String getBksSSLKeystoreSecret() {
		return(null);
	}

	
	
	private void populateCatalog() {
		File documentsDir;
		File docsFile;
		FileInputStream fis;
		ObjectInputStream ois;
		Context context;

		context=FAApplication.getSharedContext();
		documentsDir=FileUtils.getPrivateWritableDir(context, "documents");
		docsFile=new File(documentsDir, "documents.daily");
		try {
			fis=new FileInputStream(docsFile);
			ois=new ObjectInputStream(fis);
			// The file must hold a serialized List. If it holds another object type, the cast
			// throws, and the catch below handles it.
			DOC_CATALOG=(List<Document>)ois.readObject();
			ois.close();
			fis.close();
		}
		catch(Exception e) {
			// Every failure, including a missing file, is logged and reported to CrashHandler, and
			// the catalog is left as it was.
			String message=String.format("Got %s %s while reading document catalog... Ignoring.", e.getClass().getSimpleName(), e.getMessage());
			Log.e(this, e, message);
			CrashHandler.sendHandledException("READING_DOC_CATALOG", message, e);
		}
	}

}
