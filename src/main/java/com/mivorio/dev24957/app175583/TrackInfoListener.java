package com.mivorio.dev24957.app175583;

interface TrackInfoListener {
	/** Called on the main thread with the tags, or null when the file could not be read. */
	void onInfoLoaded(TrackInfo info);
}
