/*
 * Reads the stored player type from the app's private preferences file and falls back to STREAM
 * when none is saved. PlayerType.valueOf throws if the stored text names no constant.
 */
package com.mivorio.dev24957.app175583;

import android.content.Context;
import android.content.SharedPreferences;

final class PodcastPreferences {
	static final String KEY_PLAYER_TYPE = "player_type";

	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev24957.app175583.PodcastPreferences", Context.MODE_PRIVATE);
		return PlayerType.valueOf(preferences.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
