/*
 * Reads title, album, artist and year from a remote file with MediaMetadataRetriever on a
 * background thread. It then hands the tags, or null on failure, to the listener on the main
 * thread. readTags and release are static, so other code can use them with its own retriever.
 */
package com.mivorio.dev24957.app175583;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

/** Reads the tags of a track on a server. */
final class UrlTagTask extends TrackInfoTask<URL, TrackInfo> {
	private final TrackInfoListener listener;

	UrlTagTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(URL... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Uses the URL form of setDataSource with an empty header map. A RuntimeException from
			// it or from reading the tags gives a null result.
			retriever.setDataSource(urls[0].toString(), new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// unreachable, or not media
			return null;
		} finally {
			// The retriever is released on success and failure alike.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onInfoLoaded(info);
	}

	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		return new TrackInfo(
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	/**
	 * Errors from release are ignored, because by then the tags have already been read or the read
	 * has already failed.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException | RuntimeException ignored) {
		}
	}
}
