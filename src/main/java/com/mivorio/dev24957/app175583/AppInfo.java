package com.mivorio.dev24957.app175583;

import android.content.Context;
import android.view.ContextThemeWrapper;

final class AppInfo {
	private AppInfo() {
	}

	/** The theme the app's share texts are read under: the application's own theme. */
	static int getShareThemeId(Context context) {
		return context.getApplicationInfo().theme;
	}

	static String getAppName(Context context, int themeId) {
		Context themed = themeId > 0 ? new ContextThemeWrapper(context, themeId) : context;
		return themed.getApplicationInfo().loadLabel(themed.getPackageManager()).toString();
	}
}
