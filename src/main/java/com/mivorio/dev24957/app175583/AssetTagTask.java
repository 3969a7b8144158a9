/*
 * Reads a track's tags off the main thread and hands the result to the listener on the main
 * thread. The background step opens the asset descriptor in a MediaMetadataRetriever and reuses
 * the tag reading of UrlTagTask.
 */
package com.mivorio.dev24957.app175583;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track in the app's assets. */
final class AssetTagTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	AssetTagTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is read; the task expects exactly one.
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length are needed because an asset descriptor can point into a larger
			// file, so the data starts partway in.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return UrlTagTask.readTags(retriever);
		} catch (RuntimeException e) {
			// the file holds no readable media
			return null;
		} finally {
			// Runs on success and on failure, so the retriever and the descriptor are released
			// after every read.
			UrlTagTask.release(retriever);
			try {
				afd.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// info is null when the asset held no readable media, so the listener must handle null.
		listener.onInfoLoaded(info);
	}
}
