package com.mivorio.dev483435.app943993;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP GET of a file: open the connection, check its content type, copy the body to a file.
 */
public final class HttpDownloadHelper {

	/**
	 * Told the body's length, then the bytes so far after every chunk and at the end; onProgress
	 * returns true to stop the transfer.
	 */
	public interface DownloadCallback {
		int getChunkSize();

		boolean onProgress(long bytes);

		void setTotalBytes(long totalBytes);
	}

	private HttpDownloadHelper() {
	}

	/** Throws for a response that is not 2xx, so a returned connection has a body to read. */
	public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		if(acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}

		if(userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}

		// getResponseCode sends the request, so every header has to be set before this line.
		int code = connection.getResponseCode();
		if(code < 200 || code >= 300) {
			String message = "HTTP " + code + " " + connection.getResponseMessage();
			// The connection is closed before the throw, so a caller gets either an open
			// connection or nothing to close.
			connection.disconnect();
			throw new IOException(message);
		}

		return connection;
	}

	/** Compares the MIME type, without parameters and case, with each of mimeTypes. */
	public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
		String contentType = connection.getContentType();
		if(contentType == null) {
			// With no Content-Type header the type counts as acceptable.
			return false;
		}

		// "audio/mpeg; charset=x" is compared as "audio/mpeg".
		String mimeType = contentType.split(";", 2)[0].trim();
		for(String type : mimeTypes) {
			if(mimeType.equalsIgnoreCase(type)) {
				return true;
			}
		}

		return false;
	}

	/** A transfer that fails or is stopped leaves no file behind. */
	public static void downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
		boolean complete = false;
		try {
			// This is -1 when the server sends no length.
			callback.setTotalBytes(connection.getContentLength());
			long chunkSize = callback.getChunkSize();
			// Reports stay on multiples of the chunk size. With 65536, one comes at the first read
			// that reaches 65536, then at 131072, and so on. A chunk size of 0 reports after every
			// read.
			long nextReport = chunkSize;
			long bytes = 0;
			boolean stopped = false;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for(int n; !stopped && (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					bytes += n;
					if(bytes >= nextReport) {
						nextReport += chunkSize;
						stopped = callback.onProgress(bytes);
					}
				}
			}

			// The final report gets the total and can still stop the transfer, which deletes the
			// file.
			complete = !stopped && !callback.onProgress(bytes);
		}
		finally {
			connection.disconnect();
			// This also holds when an exception escaped, so a partial file never stays.
			if(!complete) {
				file.delete();
			}
		}
	}
}
