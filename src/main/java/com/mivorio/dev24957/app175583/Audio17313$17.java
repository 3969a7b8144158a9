package com.mivorio.dev24957.app175583;

/**
 * Shows loaded track details for one item, closing dialog 3 and opening dialog 2.
 */
final class Audio17313$17 implements TrackInfoListener
{
	final Audio17313 audio;
	final AudioItem item;

	Audio17313$17(Audio17313 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();

		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, so values from an earlier track never
		// show.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfo();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoDialog();
		audio.showDialog(2);
	}
}
