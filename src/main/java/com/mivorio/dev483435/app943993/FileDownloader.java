/*
 * A background service downloads one URL per queued intent to a file and reports each stage as a
 * local broadcast: downloading, progress, downloaded, cancelled or error. onHandleIntent runs on
 * the service's worker thread and calls downloadFile, which streams the body through
 * HttpDownloadHelper with a DownloadProgressListener. Cancel intents are handled on the main
 * thread in onStartCommand before they are queued. There they set volatile flags on the service
 * and on the current listener, which the worker reads at each progress callback. onCreate must set
 * broadcastManager before any intent is handled, because every broadcast method uses it.
 */
package com.mivorio.dev483435.app943993;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	static final String ACTION_CANCEL = "com.mivorio.dev483435.app943993.FileDownloader.action.CANCEL";
	static final String ACTION_DOWNLOADING = "com.mivorio.dev483435.app943993.FileDownloader.broadcast.DOWNLOADING";
	static final String ACTION_PROGRESS = "com.mivorio.dev483435.app943993.FileDownloader.broadcast.PROGRESS";
	static final String ACTION_CANCELLED = "com.mivorio.dev483435.app943993.FileDownloader.broadcast.CANCELLED";
	static final String ACTION_DOWNLOADED = "com.mivorio.dev483435.app943993.FileDownloader.broadcast.DOWNLOADED";
	static final String ACTION_ERROR = "com.mivorio.dev483435.app943993.FileDownloader.broadcast.ERROR";

	static final String EXTRA_FROM_URI = "com.mivorio.dev483435.app943993.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.mivorio.dev483435.app943993.extra.TO_PATH";
	static final String EXTRA_TIMESTAMP = "com.mivorio.dev483435.app943993.extra.TIMESTAMP";
	static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev483435.app943993.extra.ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev483435.app943993.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_OVERWRITE = "com.mivorio.dev483435.app943993.extra.OVERWRITE";
	static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev483435.app943993.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev483435.app943993.extra.TOTAL_BYTES";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev483435.app943993.extra.ERROR_MESSAGE";
	/**
	 * Set in onCreate; every broadcast goes through this local, in-process manager.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * These three are written by the main thread in onStartCommand and onDestroy and read by the
	 * worker thread, which is why they are volatile.
	 */
	private volatile String currentUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	/**
	 * Kept in a field so a cancel arriving on the main thread can flag the listener of the
	 * download in flight.
	 */
	DownloadProgressListener progressListener;
	
	private final class DownloadProgressListener implements HttpDownloadHelper.DownloadCallback
	{
		private String fromUri;
		private long totalBytes;
		private Intent sourceIntent;
		volatile boolean cancelled;

		DownloadProgressListener(String fromUri, Intent sourceIntent)
		{
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		@Override
		public final int getChunkSize()
		{
			// Returns 5% of the total size, but never less than 2 MiB. For 100 MiB that gives 5
			// MiB; for 10 MiB, or an unknown total of 0, it gives 2 MiB.
			return Math.max((int)(totalBytes * 0.05), 2097152);
		}

		@Override
		public final boolean onProgress(long currentBytes)
		{
			// A cancel that came before this listener was set is read from the service's flag.
			cancelled |= FileDownloader.this.cancelled;

			if (!cancelled)
			{
				broadcastProgress(fromUri, currentBytes, totalBytes, sourceIntent);
			}
			
			// Returns true once cancelled, and from then on no more progress broadcasts are sent.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}
	}
	
	public FileDownloader()
	{
		super("FileDownloader");
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader,
			Collection<String> unacceptableMimeTypes,
			boolean overwriteExistingFile, Intent sourceIntent)
	{
		if (fromUri == null || toPath == null)
		{
			return null;
		}
		
		File downloadedFile = new File(toPath);
		
		// If the target is a directory, a file name is guessed from the URL and the file goes
		// inside that directory.
		if (downloadedFile.isDirectory())
		{
			String filename = URLUtil.guessFileName(fromUri, null, null);
			
			if (filename == null)
			{
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			
			downloadedFile = new File(downloadedFile, filename);
		}
		
		File localFile = downloadedFile;
		
		// An existing file is returned without touching the network, so the caller reports it as
		// downloaded.
		if (!overwriteExistingFile && localFile.exists())
		{
			return localFile;
		}

		// The Wi-Fi lock keeps the radio on during the transfer. With reference counting off, a
		// single release frees it however often it was acquired.
		WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE))
			.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		
		try
		{
			if (wifiLock != null)
			{
				wifiLock.setReferenceCounted(false);

				try
				{
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}

			downloadedFile = localFile;
			
			String absolutePath = downloadedFile.getAbsolutePath();
			broadcastDownloading(fromUri, absolutePath, sourceIntent);
			
			// The listener gets its own copy of the request intent to attach to its progress
			// broadcasts.
			progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
			DownloadProgressListener listener = progressListener;
			
			if (fromUri == null)
			{
				throw new IllegalArgumentException("spec cannot be null");
			}
			
			HttpURLConnection connection = HttpDownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			
			if (connection != null)
			{
				// FileNotFoundException is an IOException, so the catch below reports this case as
				// an error broadcast carrying that message.
				if (unacceptableMimeTypes != null
						&& HttpDownloadHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes))
				{
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				
				HttpDownloadHelper.downloadToFile(connection, downloadedFile, listener);
			}
		}
		catch (IOException e)
		{
			// Any I/O failure sends an error broadcast and returns null, so onHandleIntent sends
			// no downloaded broadcast. A cancelled run still gets its cancelled broadcast.
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), sourceIntent);
			return null;
		}
		finally
		{
			if (wifiLock != null && wifiLock.isHeld())
			{
				wifiLock.release();
			}
		}
		
		return downloadedFile;
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent)
	{
		// Each broadcast first copies every extra of the request intent and then sets its own
		// extras over them, so receivers can match it to the request they sent.
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (sourceIntent != null)
		{
			intent.putExtras(sourceIntent.getExtras());
		}
		
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
			Intent sourceIntent)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (sourceIntent != null)
		{
			intent.putExtras(sourceIntent.getExtras());
		}
		
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastCancelled(String fromUri, Intent sourceIntent)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (sourceIntent != null)
		{
			intent.putExtras(sourceIntent.getExtras());
		}
		
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (sourceIntent != null)
		{
			intent.putExtras(sourceIntent.getExtras());
		}
		
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (sourceIntent != null)
		{
			intent.putExtras(sourceIntent.getExtras());
		}
		
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Flags both the service and any running listener, so the next progress callback returns
		// cancelled.
		cancelled = true;
		
		if (progressListener != null)
		{
			progressListener.cancelled = true;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancel intents are queued too but were already acted on in onStartCommand, so they are
		// skipped here.
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		
		// The flag is reset for each request. currentUri and timestamp are then published for
		// onStartCommand to match cancels against.
		cancelled = false;
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		if ((currentUri == null) || (toPath == null))
		{
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File downloadedFile = downloadFile(
				currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		
		// Cancellation is checked first, so a cancelled run reports cancelled even if a file was
		// returned.
		if (cancelled)
		{
			broadcastCancelled(currentUri, intent);
			return;
		}
		
		if (downloadedFile != null)
		{
			broadcastDownloaded(currentUri, downloadedFile.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (action != null && action.equals(ACTION_CANCEL))
			{
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
				// A cancel passes if either timestamp is missing (0) or it is not older than the
				// running request. With a running request at 1000, a cancel stamped 900 is
				// ignored, while 1000, 1500 or 0 pass.
				boolean correctTimestamp = (timestamp == 0L) || (this.timestamp == 0L) || (timestamp >= this.timestamp);
				
				// A null URI cancels whatever is running. An empty URI cancels nothing. Otherwise
				// the URI must match the current one and pass the timestamp check.
				if (fromUri == null || ((fromUri.length() > 0) &&
						fromUri.equals(currentUri) && correctTimestamp))
				{
					cancelled = true;
					
					if (progressListener != null)
					{
						progressListener.cancelled = true;
					}
				}
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent passes over it.
		return super.onStartCommand(intent, flags, startId);
	}
}
