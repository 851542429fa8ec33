package com.zalrito.tools;

import android.content.Context;

import com.ixvovo.commons.exceptions.StorageFullException;
import com.ixvovo.commons.http.FileDownloader;
import com.ixvovo.commons.log.Log;

import java.io.File;

/**
 * Simple tool to download file(s).
 */
public class HttpDownloader implements FileDownloader.DownloadProgressObserver {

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

    /**
     * Initial value of response, before any download has returned.
     */
    public int OTHER_DOWNLOAD_ERROR = 499;

	private DownloadProgressObserver observer;
    private FileDownloader fileDownloader;

    private Context context;
    private String fromUrl = "UNSET";
    private boolean success = false;
    private String message = null;
    private int response = OTHER_DOWNLOAD_ERROR;

    public boolean wasSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getResponse() {
        return response;
    }

    public HttpDownloader(Context context, DownloadProgressObserver observer) {
		this.observer = observer;
        this.context = context;

        fileDownloader = new FileDownloader(context, this);
	}
	
	public HttpDownloader(Context context) {
		this(context, (DownloadProgressObserver) null);
	}

    /**
     * Forwards FileDownloader progress to this class's own observer. Updates are dropped when no
     * observer was given.
     */
    @Override
    public void downloadUpdate(String source, int size, int done) {
        if(observer != null) observer.downloadUpdate(source, size, done);
    }
	
	public int download(String fromUrl, File toFile) throws StorageFullException, Exception {
        String[] allowedContentTypes = {".*"};
        return download(fromUrl, toFile, allowedContentTypes);
	}

    /**
     * success, message and response are per-instance fields, so they hold the state of the last
     * call on this instance.
     */
    public int download(String fromUrl, File toFile, String[] allowedContentTypes) throws StorageFullException, Exception {

        this.fromUrl = fromUrl;

		try {
            // Reset before the call, so a thrown exception leaves success false rather than
            // keeping an earlier result.
            success = false;
            int httpResult = fileDownloader.httpDownload(fromUrl, toFile);
            // Only 200 counts as success. Other codes, e.g. 206 or 304, are still returned but
            // leave success false.
            success = (httpResult == 200);
            return httpResult;
		} catch (Exception e) {
			Log.e(this,	e,
					"Got %s (%s) while downloading %s to %s.",
					e.getClass().getSimpleName(), e.getMessage(), fromUrl, toFile.getAbsolutePath());
			throw e;
		}
	}
	
}
