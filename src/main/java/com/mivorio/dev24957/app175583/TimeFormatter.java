package com.mivorio.dev24957.app175583;

import java.util.Locale;

final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Milliseconds as "m:ss"; minutes are not wrapped into hours, negative values read as 0.
	 */
	static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
