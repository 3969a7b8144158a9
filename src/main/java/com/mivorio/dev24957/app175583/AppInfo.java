package com.mivorio.dev24957.app175583;

import android.content.Context;

final class AppInfo {
	private AppInfo() {
	}

	/** The theme the app's share texts are read under: the application's own theme. */
	static int getShareThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}

	static String getAppName(Context context, int themeId) {
		// The label is the same under every theme.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
