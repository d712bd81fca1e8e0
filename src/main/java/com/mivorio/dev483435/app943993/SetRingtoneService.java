/*
 * Handles each request on the IntentService worker thread, one at a time. It copies the file
 * first, then registers that copy's path in the media store, then sets the returned content URI as
 * the default, so each step needs the one before it. Any IOException or RuntimeException from
 * these steps ends in a local ERROR broadcast with the exception text, so only receivers inside
 * the app hear the outcome.
 */
package com.mivorio.dev483435.app943993;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track (asset, cached or remote file) to the public folder of a sound type, adds it to
 * the media store and makes it that type's default, then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev483435.app943993.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev483435.app943993.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev483435.app943993.SetRingtoneService.RINGTONE_TYPE";
	static final String ACTION_RINGTONE_SET = "com.mivorio.dev483435.app943993.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.mivorio.dev483435.app943993.SetRingtoneService.ERROR";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev483435.app943993.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		// With no type extra the request is treated as a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			File file = copyTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
			// A missing item extra fails earlier, inside copyTrack, as a NullPointerException and
			// is reported as ERROR.
			Uri uri = addToMediaStore(file, item.title, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(ACTION_RINGTONE_SET);
		}
		catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = new Intent(ACTION_ERROR);
			result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
		}
		// Exactly one broadcast goes out per request, whether it succeeded or failed.
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		String directory;
		// Only the three RingtoneManager types have a folder, and any other value throws, which
		// becomes an ERROR broadcast.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			directory = Environment.DIRECTORY_RINGTONES;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			break;
		default:
			throw new IllegalArgumentException("Unknown sound type " + type);
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		// An asset keeps the last part of its path as the name, while a remote file's name is
		// guessed from its URL. A file of the same name already in the folder is overwritten.
		File file = new File(dir, item.isAsset() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null));

		InputStream in;
		// Assets are looked up under the folder extra when it is non-empty: folder "sounds" and
		// uri "a.mp3" open "sounds/a.mp3".
		if (item.isAsset()) {
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		else {
			// The audio cache's copy is read when it exists on disk, so only uncached tracks are
			// downloaded over HTTP.
			String cached = RemoteInfoTask.getCachedFile(item.uri);
			in = cached != null ? new FileInputStream(cached)
					: HttpDownloadHelper.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
		}
		// The nested try blocks close the output and then the input, even when opening the output
		// or a write throws.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				// The file is copied in 8 KB chunks until read reports the end of the stream.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
		}
		return file;
	}

	private Uri addToMediaStore(File file, String title, int type) throws IOException {
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		// The MIME type is guessed from the file extension alone.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// A file set before is replaced, not listed twice.
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		Uri uri = resolver.insert(table, values);
		// A failed insert is turned into an IOException so the caller reports ERROR instead of
		// setting a null default.
		if (uri == null) {
			throw new IOException("The media store did not take " + path);
		}
		return uri;
	}
}
