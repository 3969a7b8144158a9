package com.mivorio.dev24957.app175583;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio17313$19 implements java.lang.Runnable
{
	final Audio17313 audio;

	Audio17313$19(Audio17313 audio1)
	{
		audio = audio1;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
