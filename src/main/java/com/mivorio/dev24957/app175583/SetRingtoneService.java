/*
 * Handles one request per intent on the IntentService worker thread. It maps the requested
 * ringtone type to a shared sounds folder, opens the track from the assets or a URL, finds or
 * creates the media store row for the target file, copies the bytes into it and makes that row the
 * type's default. From Q on, the media store places the file and the bytes go through a content
 * URI; before Q the file is written directly in the public folder. Failures after a non-null
 * intent end in an ERROR broadcast, and success ends in RINGTONE_SET with the URI.
 */
package com.mivorio.dev24957.app175583;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the shared sounds folder of its type, registers it with the media store as a
 * ringtone, notification or alarm sound and makes it that type's default. Broadcasts RINGTONE_SET
 * when done, ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev24957.app175583.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev24957.app175583.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev24957.app175583.SetRingtoneService.RINGTONE_TYPE";
	static final String EXTRA_URI = "com.mivorio.dev24957.app175583.SetRingtoneService.URI";
	static final String ACTION_RINGTONE_SET = "com.mivorio.dev24957.app175583.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.mivorio.dev24957.app175583.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// -1 matches no RingtoneManager type, so a missing extra falls to the default case and
		// then to an ERROR broadcast.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
		String directory;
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
				directory = null;
				break;
		}
		// Live items are refused, as are items with no URL or type. The broadcast still carries
		// the requested type so receivers can tell which request failed.
		if (item == null || item.url == null || item.type == null || item.type.isLive() || directory == null) {
			broadcast(ACTION_ERROR, type, null);
			return;
		}
		// Asset items are looked up under the optional folder; for example, folder "audio" and url
		// "bell.mp3" give "audio/bell.mp3". Other URLs are used as they are.
		String path = item.isAsset() && folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
		// the source is opened first, so a missing one leaves no empty entry in the media store
		try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(path).openStream()) {
			// The last path segment names the stored file, stands in as the title when the item
			// has none, and its extension drives the MIME guess, with audio/mpeg as the fallback.
			String name = Uri.parse(item.url).getLastPathSegment();
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// Only the flag of the requested type is true, and IS_MUSIC is false so the sound is
			// not marked as music.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri table;
			String selection;
			String[] selectionArgs;
			File file = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// the media store places the file in the shared folder of its type
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				table = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
				// Matching on both name and relative path finds an earlier copy of the same file
				// in the same folder.
				selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
				selectionArgs = new String[]{name, directory + "/"};
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// A folder that cannot be created raises IOException, which the catch below turns
				// into an ERROR broadcast.
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new IOException("Cannot create " + dir);
				file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// Before Q the DATA column holds the absolute path and also serves as the lookup
				// key.
				table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
				selection = MediaStore.MediaColumns.DATA + "=?";
				selectionArgs = new String[]{file.getAbsolutePath()};
			}
			Uri uri;
			// a copy registered before is updated rather than added twice
			try (Cursor c = getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID}, selection, selectionArgs, null)) {
				if (c != null && c.moveToFirst()) {
					uri = ContentUris.withAppendedId(table, c.getLong(0));
					getContentResolver().update(uri, values, null, null);
				} else {
					uri = getContentResolver().insert(table, values);
				}
			}
			// insert returns null when the provider rejects the row. Raising IOException here
			// sends that case to the error broadcast.
			if (uri == null)
				throw new IOException("Not registered: " + name);
			// Mode "wt" truncates an existing entry so a shorter new copy leaves no tail of the
			// old one. The direct FileOutputStream used before Q truncates as well.
			try (OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri, "wt")) {
				byte[] buffer = new byte[8192];
				int n;
				// Copies in 8 KB chunks until read returns -1 at the end of the stream.
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			}
			// The default is set only after the copy has finished, so it is not set when the copy
			// fails.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcast(ACTION_RINGTONE_SET, type, uri);
		} catch (IOException | RuntimeException e) {
			broadcast(ACTION_ERROR, type, null);
		}
	}

	/**
	 * setPackage limits delivery to receivers in this app.
	 */
	private void broadcast(String action, int type, Uri uri) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_RINGTONE_TYPE, type);
		if (uri != null)
			intent.putExtra(EXTRA_URI, uri.toString());
		sendBroadcast(intent);
	}
}
