package com.ixvovo.commons.files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

	private StreamUtils() {}

	/**
	 * Copies the stream into the file, replacing what the file held; closes the input stream when
	 * closeInput is true.
	 */
	public static void writeStreamToFile(InputStream in, File file, boolean closeInput) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			if (closeInput) in.close();
		}
	}
}
