package com.mivorio.dev24957.app175583;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes and the rules that
 * pick the next track. Indexes are positions in items; in SHUFFLE mode the tracks follow
 * shuffleOrder, a permutation of those indexes.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum PlaylistSource {
		/** Built by the app from its track resources. */
		AUTOMATIC
	}

	public enum AdvanceReason {
		/** The user asked for the next track. */
		MANUAL,
		/** The current track played to its end. */
		TRACK_ENDED
	}

	String id;
	String name;
	String title;
	String description;
	String author;
	String imageUrl;
	String link;
	String ownerClass;
	String folder;
	PlaylistSource source;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	long lastModified;
	List<AudioItem> items;
	List<Integer> shuffleOrder;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private int current = -1;

	private Playlist() {
	}

	/** The playlist a loaded file holds. */
	Playlist(PlaylistFile file, Context context) {
		JSONObject json = file.json;
		id = string(json, "id");
		name = string(json, "name");
		title = string(json, "title");
		description = string(json, "description");
		author = string(json, "author");
		imageUrl = string(json, "imageUrl");
		link = string(json, "link");
		ownerClass = string(json, "ownerClass");
		folder = string(json, "folder");
		String s = string(json, "source");
		source = s == null ? null : PlaylistSource.valueOf(s);
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		lastModified = json.optLong("lastModified");
		JSONArray array = json.optJSONArray("items");
		if (array != null) {
			items = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.optJSONObject(i);
				AudioItem.Builder b = new AudioItem.Builder();
				b.url = string(o, "url");
				b.title = string(o, "title");
				b.description = string(o, "description");
				b.artist = string(o, "artist");
				b.album = string(o, "album");
				b.year = string(o, "year");
				String type = string(o, "type");
				b.type = type == null ? null : AudioItem.Type.valueOf(type);
				items.add(b.build());
			}
		}
		array = json.optJSONArray("shuffleOrder");
		if (array != null) {
			shuffleOrder = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++)
				shuffleOrder.add(array.optInt(i));
		}
		current = json.optInt("current", -1);
	}

	private static String string(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	/** The screens hand playlists to the service on the main thread only. */
	static void validateState() {
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("Playlists are handed over on the main thread");
	}

	/** Whether the playlist is built (and refreshed) by the playlist manager from the track resources. */
	static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.isExpandable);
	}

	/** The same playlist, perhaps in another copy: same id. */
	boolean isSameAs(Playlist other) {
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	int size() {
		return items == null ? 0 : items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	AudioItem itemAt(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String urlAt(int index) {
		AudioItem item = itemAt(index);
		return item == null ? null : item.url;
	}

	int currentIndex() {
		return current;
	}

	boolean isCurrentIndex(int index) {
		return index != -1 && index == current;
	}

	AudioItem currentItem() {
		return itemAt(current);
	}

	void setCurrentIndex(int index) {
		current = index;
	}

	/** A new random order of all tracks; the current track comes first so the rest follow it. */
	void shuffle() {
		int size = size();
		List<Integer> order = new ArrayList<>(size);
		for (int i = 0; i < size; i++)
			order.add(i);
		Collections.shuffle(order);
		if (isValidIndex(current)) {
			order.remove(Integer.valueOf(current));
			order.add(0, current);
		}
		shuffleOrder = order;
	}

	/** Track indexes in playing order. */
	private List<Integer> order() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != size())
				shuffle();
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<>(size());
		for (int i = 0; i < size(); i++)
			order.add(i);
		return order;
	}

	/**
	 * Moves to the next track. A track that ended is repeated in ONE_TRACK mode; after the last
	 * track a manual step goes back to the first, an ended track only in ALL_TRACKS mode.
	 * Returns false, leaving the index alone, when there is nothing to play next.
	 */
	boolean advance(AdvanceReason reason) {
		if (size() == 0)
			return false;
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(current))
			return true;
		List<Integer> order = order();
		int position = order.indexOf(current) + 1;
		if (position >= order.size()) {
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = 0;
		}
		current = order.get(position);
		return true;
	}

	/** Moves to the track before the current one in playing order; the first goes to the last. */
	boolean previous() {
		if (size() == 0)
			return false;
		List<Integer> order = order();
		int position = order.indexOf(current) - 1;
		if (position < 0)
			position = order.size() - 1;
		current = order.get(position);
		return true;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);
		json.put("title", title);
		json.put("description", description);
		json.put("author", author);
		json.put("imageUrl", imageUrl);
		json.put("link", link);
		json.put("ownerClass", ownerClass);
		json.put("folder", folder);
		json.put("source", source == null ? null : source.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("lastModified", lastModified);
		json.put("current", current);
		JSONArray array = new JSONArray();
		for (int i = 0; i < size(); i++) {
			AudioItem item = items.get(i);
			JSONObject o = new JSONObject();
			o.put("url", item.url);
			o.put("title", item.title);
			o.put("description", item.description);
			o.put("artist", item.artist);
			o.put("album", item.album);
			o.put("year", item.year);
			o.put("type", item.type == null ? null : item.type.name());
			array.put(o);
		}
		json.put("items", array);
		if (shuffleOrder != null)
			json.put("shuffleOrder", new JSONArray(shuffleOrder));
		return json;
	}

	/**
	 * The playlist file: the playlist as JSON plus the time it was saved. load and write run on the
	 * manager's worker thread; state may be set to CANCELLED from the main thread meanwhile.
	 */
	static final class PlaylistFile {
		enum State {
			IDLE,
			READING,
			WRITING,
			DONE,
			FAILED,
			CANCELLED
		}

		volatile State state = State.IDLE;
		long savedTimeMillis;
		JSONObject json;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			try {
				json = playlist.toJson();
			} catch (JSONException e) {
				state = State.FAILED;
			}
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** Reads the app-private file; a missing file throws FileNotFoundException, a file that isn't one of ours leaves FAILED. */
		void load(Context context, String filename) throws IOException {
			state = State.READING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (isCancelled())
						return;
					bytes.write(buffer, 0, n);
				}
			}
			try {
				JSONObject file = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				savedTimeMillis = file.getLong("saved");
				json = file.getJSONObject("playlist");
				if (!isCancelled())
					state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
			}
		}

		void write(DataOutputStream out) throws IOException {
			if (json == null)
				throw new IOException("No playlist to write");
			try {
				savedTimeMillis = System.currentTimeMillis();
				JSONObject file = new JSONObject();
				file.put("saved", savedTimeMillis);
				file.put("playlist", json);
				out.write(file.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist, its tracks from four parallel resource arrays. cancel may come from
	 * another thread while addTracks runs.
	 */
	static final class PlaylistBuilder {
		enum BuildState {
			PENDING,
			BUILDING,
			LOADING,
			LOADED,
			CANCELLED
		}

		volatile BuildState state = BuildState.PENDING;
		String id;
		String name;
		String description;
		String author;
		String imageUrl;
		String link;
		String ownerClass;
		String folder;
		PlaylistSource source = PlaylistSource.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		List<AudioItem> items;
		long timestamp;

		PlaylistBuilder(Context context) {
			ownerClass = context.getClass().getName();
		}

		PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		void cancel() {
			state = BuildState.CANCELLED;
		}

		boolean isCancelled() {
			return state == BuildState.CANCELLED;
		}

		/** Adds a track per entry; arrays of different lengths add none. */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (isCancelled())
				return this;
			state = BuildState.BUILDING;
			if (files != null && titles != null && descriptions != null && types != null
					&& files.length == titles.length && files.length == descriptions.length
					&& files.length == types.length) {
				if (items == null)
					items = new ArrayList<>(files.length);
				for (int i = 0; i < files.length; i++) {
					if (isCancelled())
						return this;
					AudioItem.Builder b = new AudioItem.Builder();
					b.url = files[i];
					b.title = titles[i];
					b.description = descriptions[i];
					b.type = AudioItem.Type.valueOf(types[i]);
					items.add(b.build());
				}
			}
			timestamp = System.currentTimeMillis();
			if (!isCancelled())
				state = BuildState.LOADED;
			return this;
		}

		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.title = name;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.ownerClass = ownerClass;
			playlist.folder = folder;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items = items;
			playlist.lastModified = timestamp;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}
	}
}
