/*
 * Downloads a URL into a local file by writing to a temporary file first and then renaming it onto
 * the target. httpDownload opens an HTTP or HTTPS connection, can send and check allowed content
 * types, and returns the HTTP status; ftpDownload uses whatever connection the URL's scheme
 * provides. Both stream through download, which checks free space, copies in 4096-byte chunks and
 * reports progress to the optional observer. response and message hold the last non-200 status
 * seen by httpDownload.
 */
package com.ixvovo.commons.http;

import android.content.Context;

import com.ixvovo.commons.exceptions.StorageFullException;
import com.ixvovo.commons.files.FileUtils;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class FileDownloader {
	
	private static final int DEFAULT_CONNECT_TIMEOUT = 5000; // 5s
	private static final int DEFAULT_SOCKET_TIMEOUT = 15000; // 15s
	
	private static final int DOWNLOAD_BUFFER = 4096; 
	
	/**
	 * The value of response until httpDownload sees a non-200 status; a successful download leaves
	 * it unchanged.
	 */
	public static final int OTHER_DOWNLOAD_ERROR = 499;
	/**
	 * The keystore id that the two-argument httpDownload passes on.
	 */
	public static final int NO_KEYSTORE = -1;
	
	private String fromUrl;
	private DownloadProgressObserver observer;
	private int response = OTHER_DOWNLOAD_ERROR;
	private String message = "";
	private String[] allowedContentTypes;
	private Context context;
	
	public FileDownloader(Context context, DownloadProgressObserver observer) {
		this.observer = observer;
		this.context = context;
	}
	
	public FileDownloader(Context context) {
		this(context,null);
	}

	/**
	 * Null or empty means no Accept header is sent and any content type is accepted.
	 */
	public void setAllowedContentTypes(String[] allowedContentTypes) {
		this.allowedContentTypes = allowedContentTypes;
	}
	
	public int getResponse() {
		return response;
	}
	
	public String getMessage() {
		return message;
	}
	
	public int httpDownload(String fromUrl, File toFile) throws Exception {
		return httpDownload(fromUrl, toFile, NO_KEYSTORE, null);
	}
	
	public int httpDownload(String fromUrl, File toFile, int bksKeystoreID, String bksKeystoreSecret) throws Exception {
		this.fromUrl = fromUrl;

		try {
			URL url = new URL(fromUrl);
			HttpURLConnection httpConn;
			// Only the exact scheme "http" takes the first branch; any other scheme's connection
			// is cast to HttpsURLConnection, which throws ClassCastException when it is not one.
			if (url.getProtocol().equals("http")) {
				httpConn = (HttpURLConnection) url.openConnection();
			} else {
				httpConn = (HttpsURLConnection) url.openConnection();
			}
			if ( (allowedContentTypes != null) && (allowedContentTypes.length > 0) ) {
				String contentTypes = "";
				for (String contentType : allowedContentTypes) {
					if (!contentTypes.isEmpty()) contentTypes += ",";
					contentTypes += contentType;
				}
				httpConn.setRequestProperty("Accept", contentTypes);
			}
			int result;
			// getResponseCode sends the request; only 200 counts as success, so other 2xx codes go
			// to the else branch.
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String contentType = httpConn.getContentType();
				// The type is checked against the server's answer as well as sent in Accept, since
				// a server may ignore Accept; a mismatch throws IOException, which is logged and
				// rethrown below.
				if ( (allowedContentTypes != null) && (allowedContentTypes.length > 0) && !isAllowedContentType(contentType) ) {
					httpConn.disconnect();
					throw new IOException(String.format("Content type \"%s\" is not allowed.", contentType));
				}
				int contentLength = httpConn.getContentLength();
				
				File tmpDir = toFile.getParentFile(); 
				// The temp file sits in the target's directory, so the rename below stays on one
				// filesystem; createTempFile puts a unique part between the prefix and ".tmp".
				File tmpFile = File.createTempFile(context.getApplicationInfo().packageName+"_download", ".tmp", tmpDir);
				download(httpConn, tmpFile);
				File newFile = new File(tmpFile.getAbsolutePath());
				// Deleting an existing target first lets renameTo succeed on filesystems where
				// renaming onto an existing file fails.
				if (toFile.exists()) toFile.delete();
				boolean moveDone = tmpFile.renameTo(toFile);
				if (moveDone) Log.v(this,"Downloaded \"%s\" successfully (content is \"%s\", %s).",toFile.getAbsolutePath(),contentType,FileUtils.humanReadableByteCount(contentLength));
				else Log.w(this,"Unable to move file from \"%s\" to \"%s\".",tmpFile.getAbsolutePath(),toFile.getAbsolutePath());
				// After a successful rename the temp path no longer exists, so this delete only
				// takes effect when the rename failed.
				tmpFile.delete();
				// Returns 200 when the file was moved and 401 when the rename failed.
				result = (moveDone) ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_UNAUTHORIZED;
				httpConn.disconnect();
			} else {
				// Non-200 statuses are stored for getResponse and getMessage and returned without
				// throwing.
				response = httpConn.getResponseCode();
				message = httpConn.getResponseMessage();
				Log.w(this,"Got HTTP response %d-%s on \"%s\".",response,message,fromUrl);
				result = response;
			}
			
			return result;
		} catch (IOException e) {
			// IOExceptions from connecting, reading or writing are logged and rethrown unchanged.
			Log.e(this,e,"Got %s exception (%s).",e.getClass().getSimpleName(),e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Writes to a temp file in the cache dir and then renames it, which can fail across
	 * filesystems. The file is then copied, and a failed copy throws.
	 */
	public void ftpDownload(String fromUrl, File toFile) throws StorageFullException, IOException {
		this.fromUrl = fromUrl;
		
		URL url;
		try {
			url = new URL(fromUrl);
			URLConnection urlConnection = url.openConnection();
			File tmpDir = context.getCacheDir();
			File tmpFile = File.createTempFile(context.getApplicationInfo().packageName+"_download", ".tmp", tmpDir);
			download(urlConnection, tmpFile);
			File newFile = new File(tmpFile.getAbsolutePath());
			if (toFile.exists()) toFile.delete();
			boolean moveDone = newFile.renameTo(toFile);
			if (moveDone) Log.v(this,"Downloaded \"%s\" sucessfully.",toFile.getAbsolutePath());
			else {
				Log.w(this,"Unable to move file to \"%s\", copying it.",toFile.getAbsolutePath());
				FileUtils.copyFile(tmpFile.getAbsolutePath(), toFile.getAbsolutePath());
			}
			tmpFile.delete();
		} catch (IOException e) {
			Log.e(this,e,"Got %s exception (%s).",getClass().getSimpleName(),e.getClass().getSimpleName(),e.getMessage());
			throw e;
		}
	}
	
	private void download(URLConnection fromCon, File toFile) throws StorageFullException, IOException {
		FileOutputStream fileOutput = new FileOutputStream(toFile);
		InputStream inputStream = fromCon.getInputStream();
		// getContentLength gives -1 when the server sends no length, and that value reaches the
		// observer unchanged as totalSize.
		int totalSize = fromCon.getContentLength();
		// The FileOutputStream above has already created the file, so it is closed before
		// throwing.
		if (FileUtils.getAvailableSpace(toFile) <= totalSize) {
			fileOutput.close();
			throw new StorageFullException(toFile.getAbsolutePath());
		}
		if (FileUtils.getAvailableSpace(toFile) <= totalSize) {
			fileOutput.close();
			throw new StorageFullException(toFile.getAbsolutePath());
		}
		int downloadedSize = 0;
		int bufferLength = 0;
		byte[] buffer = new byte[DOWNLOAD_BUFFER];

		try {
			// The loop ends when read returns -1 at end of stream; each chunk is written before
			// the observer gets the running total, e.g. a 10000-byte body read in full chunks
			// reports 4096, 8192, 10000.
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
				if (observer != null) observer.downloadUpdate(fromCon.getURL().toExternalForm(), totalSize, downloadedSize);
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(this,"Got %s (%s).",e.getClass().getSimpleName(),e.getMessage());
			throw e;
		} finally {
			// Both streams are closed whether copying succeeded or failed; a partly written file
			// is not deleted here.
			fileOutput.close();
			inputStream.close();
		}
	}
	
	
	private boolean isAllowedContentType(String contentType) {
		if (contentType == null) return false;
		// Parameters after ';' and letter case are dropped on both sides, e.g. "Image/PNG;
		// charset=binary" becomes "image/png".
		String type = contentType.split(";")[0].trim().toLowerCase();
		for (String allowed : allowedContentTypes) {
			String a = allowed.split(";")[0].trim().toLowerCase();
			if (a.equals(type) || a.equals("*/*") || (a.endsWith("/*") && type.startsWith(a.substring(0, a.length() - 1)))) return true;
		}
		return false;
	}
	
	public static interface DownloadProgressObserver {
		/**
		 * totalSize is -1 when the length is unknown; downloadedSize is the total number of bytes
		 * written so far.
		 */
		void downloadUpdate(String url, int totalSize, int downloadedSize);
	}
}
