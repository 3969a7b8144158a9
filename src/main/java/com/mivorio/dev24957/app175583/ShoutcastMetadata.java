/*
 * Holds one status line of a Shoutcast server as immutable fields. A shared instance with all
 * counts zero and an empty title stands for "no status".
 */
package com.mivorio.dev24957.app175583;

/**
 * A Shoutcast server's status as its page /7.html gives it:
 * "current,status,peak,max,unique,bitrate,title".
 */
final class ShoutcastMetadata {
	/**
	 * Returned by empty(). Because every field is final, one instance can be handed to every
	 * caller.
	 */
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int totalListeners;
	final int bitrate;
	private final String streamTitle;

	ShoutcastMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
					  int totalListeners, int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.totalListeners = totalListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	static ShoutcastMetadata empty() {
		return EMPTY;
	}

	String getStreamTitle() {
		return streamTitle;
	}
}
