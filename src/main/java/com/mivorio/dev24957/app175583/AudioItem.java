package com.mivorio.dev24957.app175583;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (url), what it is (type) and its texts.
 */
public final class AudioItem implements Parcelable {

	public enum Type {
		/** A file in the app's assets, url relative to the playlist folder. */
		ASSET,
		/** A file on a server, played from its URL and downloadable. */
		REMOTE_FILE,
		/** A live stream; it has no end and can't be downloaded. */
		LIVE_STREAM;

		boolean isLive() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new Builder().build();

	final String url;
	final String title;
	final String description;
	final String artist;
	final String album;
	final String year;
	final Type type;

	private AudioItem(Builder builder) {
		url = builder.url;
		title = builder.title;
		description = builder.description;
		artist = builder.artist;
		album = builder.album;
		year = builder.year;
		type = builder.type;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A web URL someone else can open. */
	boolean hasShareableUrl() {
		return !isAsset() && url != null
				&& (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
	}

	boolean isDownloadable() {
		return type == Type.REMOTE_FILE && hasShareableUrl();
	}

	/** Trimmed, without a trailing slash, so two spellings of one address compare equal. */
	static String normalizeUrl(String url) {
		String s = url.trim();
		while (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/** Two items are the same track when their addresses are. */
	static boolean isSameItem(AudioItem a, AudioItem b) {
		if (a == b)
			return true;
		if (a == null || b == null || a.url == null || b.url == null)
			return false;
		return normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return EqualsHelper.equal(url, other.url) && EqualsHelper.equal(title, other.title)
				&& EqualsHelper.equal(description, other.description) && EqualsHelper.equal(artist, other.artist)
				&& EqualsHelper.equal(album, other.album) && EqualsHelper.equal(year, other.year)
				&& type == other.type;
	}

	@Override
	public int hashCode() {
		return url == null ? 0 : url.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type == null ? null : type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			Builder builder = new Builder();
			builder.url = in.readString();
			builder.title = in.readString();
			builder.description = in.readString();
			builder.artist = in.readString();
			builder.album = in.readString();
			builder.year = in.readString();
			String type = in.readString();
			builder.type = type == null ? null : Type.valueOf(type);
			return builder.build();
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	static final class Builder {
		String url;
		String title;
		String description;
		String artist;
		String album;
		String year;
		Type type;

		AudioItem build() {
			return new AudioItem(this);
		}
	}
}
