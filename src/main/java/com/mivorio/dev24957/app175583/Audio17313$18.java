package com.mivorio.dev24957.app175583;

/**
 * Fallback that shows only the item's title and description, with every other track field empty.
 */
final class Audio17313$18 implements java.lang.Runnable
{
	final Audio17313 audio;
	final AudioItem item;

	Audio17313$18(Audio17313 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is closed before dialog 2 opens.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.refreshTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
