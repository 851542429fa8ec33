package com.zalrito.docs;

import android.content.ContentValues;

import com.zalrito.navigation.Waypoint;

import java.io.Serializable;

/**
 * One document of an airfield (chart, text...): where it is downloaded from, the file it is
 * stored in and the "doc" table record that tracks it. Built by the doc processors for a
 * waypoint, or read from the JSON document catalog (hence the no-arg constructor and the
 * bean properties), and written to "documents.daily" as a serialized list.
 */
public class Document implements Serializable {

	private static final long serialVersionUID = 1L;

	private String country;
	private String wpName;
	private DocType docType;
	private String docName;
	private int docVersion = 0;
	private String url;
	private String filename;

	public Document() {
	}

	public Document(Waypoint wpt) {
		this.country = wpt.getCountry();
		this.wpName = wpt.getName();
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getWpName() {
		return wpName;
	}

	public void setWpName(String wpName) {
		this.wpName = wpName;
	}

	public DocType getDocType() {
		return docType;
	}

	public void setDocType(DocType docType) {
		this.docType = docType;
	}

	/**
	 * The prefix of the document's file name: its type as stored in the "doc" table, the prefix
	 * the purge of airport charts looks for.
	 */
	public String getDocTypeCode() {
		return docType == null ? null : docType.asString();
	}

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public int getDocVersion() {
		return docVersion;
	}

	public void setDocVersion(int docVersion) {
		this.docVersion = docVersion;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * The "doc" table record of this document (keys country_code, doc_type, name, doc_name and
	 * doc_version, plus its url and file name).
	 */
	public ContentValues getRecord() {
		ContentValues cv = new ContentValues();
		cv.put("country_code", country);
		cv.put("doc_type", docType.asString());
		cv.put("name", wpName);
		cv.put("doc_name", docName);
		cv.put("doc_version", docVersion);
		cv.put("doc_url", url);
		cv.put("doc_filename", filename);
		return cv;
	}
}
