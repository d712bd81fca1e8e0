package com.mivorio.dev483435.app943993;

import android.net.Uri;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads the status page (7.html) of the server behind a stream's address.
 */
final class HtmlInfoTask extends InfoLoadTask<String, ShoutcastInfo> {
	/** The server answered with a page that is not a status line. */
	static final int ERROR_NOT_STATUS_PAGE = -1;
	/** The server did not answer; worth another try later. */
	static final int ERROR_NO_ANSWER = -2;
	/** The address has no status page (not an http address, or the server refused the page). */
	static final int ERROR_NO_STATUS_PAGE = -3;

	/**
	 * Both calls come on the main thread. A failure first calls onError with the stream's address,
	 * then onInfoReceived with null, so the lookup always ends in onInfoReceived.
	 */
	interface ItemListener {
		void onInfoReceived(ShoutcastInfo info);

		void onError(String url, int errorCode);
	}

	private final ItemListener listener;
	private String url;
	private int errorCode;

	HtmlInfoTask(ItemListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			Uri stream = Uri.parse(url);
			// The status page is on the stream's own scheme, host and port. Uri gives -1 when
			// there is no port, and URL then uses the scheme's default.
			URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			// A timeout throws IOException and so ends as ERROR_NO_ANSWER.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Old servers send the stream itself to anything that does not look like a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = ERROR_NO_STATUS_PAGE;
				return null;
			}

			// A status page is short; a bounded read also stops on a server that streams audio.
			byte[] buffer = new byte[16384];
			int length = 0;
			InputStream in = connection.getInputStream();
			// Reading stops when the 16384-byte buffer is full or the server ends the body. Any
			// bytes beyond the buffer are ignored.
			for (int n; length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0; ) {
				length += n;
			}
			in.close();
			ShoutcastInfo info = parse(new String(buffer, 0, length, "UTF-8"));
			if (info == null) {
				errorCode = ERROR_NOT_STATUS_PAGE;
			}
			return info;
		}
		catch (MalformedURLException e) {
			// A scheme that URL cannot handle means there is no page to ask for.
			errorCode = ERROR_NO_STATUS_PAGE;
		}
		catch (IOException e) {
			errorCode = ERROR_NO_ANSWER;
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			// errorCode was set by whichever path returned null.
			listener.onError(url, errorCode);
		}
		listener.onInfoReceived(info);
	}

	/**
	 * Null unless the page's text is the seven-field status line; the song title may hold commas.
	 */
	static ShoutcastInfo parse(String page) {
		// fromHtml strips the page's tags. The limit of 7 keeps commas in the title, so
		// "12,1,30,100,25,128,A, B" gives the title "A, B".
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e) {
			// One non-numeric count rejects the whole page, not just that field.
			return null;
		}
		info.songTitle = fields[6].trim();
		return info;
	}
}
