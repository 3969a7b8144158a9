package com.mivorio.dev24957.app175583;

/** The tags read from a track file. */
final class TrackInfo {
	final String title;
	final String album;
	final String artist;
	final String year;

	TrackInfo(String title, String album, String artist, String year) {
		this.title = title;
		this.album = album;
		this.artist = artist;
		this.year = year;
	}
}
