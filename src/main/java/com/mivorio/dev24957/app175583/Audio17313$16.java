package com.mivorio.dev24957.app175583;

/**
 * Metadata callback bound to one audio item.
 */
final class Audio17313$16 implements MetadataFetchTask.Callback
{
	final Audio17313 audio;
	final AudioItem item;

	Audio17313$16(Audio17313 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastMetadata shoutcastmetadata)
	{
		audio.showTrackInfo(item, shoutcastmetadata);
	}

	/**
	 * Only statuses -1 and -3 store the message in lastBadHtml. All other codes are ignored.
	 */
	@Override
	public final void onStatus(String s, int i)
	{
		switch (i) {
		case -1:
		case -3:
			audio.lastBadHtml = s;
			break;
		}
	}
}
