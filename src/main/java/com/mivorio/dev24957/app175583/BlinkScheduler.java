package com.mivorio.dev24957.app175583;

import android.os.Handler;

/**
 * Runs a toggle step every intervalMillis once posted; the owner posts task and removes it again.
 */
final class BlinkScheduler {
	final Handler handler = new Handler();
	final long intervalMillis = 500;
	boolean running;
	final Runnable task;

	BlinkScheduler(final Runnable step) {
		task = new Runnable() {
			@Override
			public void run() {
				step.run();
				handler.postDelayed(this, intervalMillis);
			}
		};
	}
}
