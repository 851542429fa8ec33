package com.zalrito.tools;

import android.content.Context;

import com.zalrito.exceptions.StorageFullException;
import com.zalrito.utils.FileUtils;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Simple tool to download file(s) from an ftp server.
 */
public class FtpDownloader {

	/**
	 * Interface to be used by any class that implements progress listening.
	 **/
	public static interface DownloadProgressObserver {
		/**
		 * Method called each time a new part of the file has been downloaded.
		 * 
		 * @param url				The url of the file being downloaded, as typed or set.
		 * @param downloadSize		The size of the download or -1 if the size has not been set.
		 * @param progress			The number of bytes already downloaded so far.
		 **/
		public void downloadUpdate(String url, int downloadSize, int progress);
	}

	Context context;
	DownloadProgressObserver observer;
	
	public FtpDownloader(Context context) {
		this(context, (DownloadProgressObserver) null);
	}
	
	public FtpDownloader(Context context, DownloadProgressObserver observer) {
		this.observer = observer;
		this.context = context;
	}

	/**
	 * Downloads into a temp file first and moves it onto toFile only after the whole body has been
	 * read, so toFile is replaced only once the stream has ended. Any exception is logged and
	 * rethrown.
	 */
	public void download(String fromUrl, File toFile) throws Exception {
		try {
			URL url = new URL(fromUrl);
			URLConnection ucon = url.openConnection();

			// Temporary file in the app's writable temp dir.
			File tmpDir = FileUtils.getWritableAppDir(context, "temp");
			File tmpFile = File.createTempFile("ZalriTo", null, tmpDir);

			FileOutputStream fos = new FileOutputStream(tmpFile);

			InputStream is = ucon.getInputStream();

			// Verifying we have enough space on disk.
			int totalSize = ucon.getContentLength();
			// Both the temp dir and the target must have room for the whole body, because after a
			// copy the file sits in both places at once. Space exactly equal to the size is
			// refused.
			if(FileUtils.getAvailableSpace(tmpFile) <= totalSize) {
				fos.close();
				throw new StorageFullException(tmpFile.getAbsolutePath());
			}

			if(FileUtils.getAvailableSpace(toFile) <= totalSize) {
				fos.close();
				throw new StorageFullException(toFile.getAbsolutePath());
			}

			// Downloading the file.
			int downloadedSize = 0;
			byte[] buffer = new byte[1024];
			int bufferLength = 0; // used to store a temporary size of the buffer 

			// read() returns -1 at end of stream. With a non-empty buffer it never returns 0, so
			// the loop ends only there.
			while ( (bufferLength = is.read(buffer)) > 0 ) 
			{ 
				fos.write(buffer, 0, bufferLength); 
				downloadedSize += bufferLength;
				// Progress is cumulative, e.g. 3072 after three full 1024-byte reads.
				if(observer != null) observer.downloadUpdate(fromUrl, totalSize, downloadedSize);
			}

			fos.close();
			is.close();

			// File was successfully downloaded, moving it to the proper location.
			File newFile = new File(tmpFile.getAbsolutePath());

			// Deleting first means the rename never has to replace an existing file.
			if(toFile.exists()) {
				toFile.delete(); // Overwriting.
			}

			// A rename fails across filesystems; the file is then copied, and a failed copy throws.
			if(!newFile.renameTo(toFile)) {
				FileUtils.copyFile(newFile.getAbsolutePath(), toFile.getAbsolutePath());
			}

			Log.v   (this,   "%s: downloaded \"%s\" sucessfully.", 
					this.getClass().getSimpleName(), toFile.getAbsolutePath());

			// After a successful rename the temp path no longer exists, so this delete only
			// matters after the copy.
			tmpFile.delete();

		} catch (Exception e) {
			e.printStackTrace();
			Log.e   (this,   "%s: Got %s exception (%s).", 
					this.getClass().getSimpleName(), e.getClass().getSimpleName(), e.getMessage());
			// Rethrown unchanged so callers still get the original type, such as
			// StorageFullException.
			throw e;
		}
	}
}
