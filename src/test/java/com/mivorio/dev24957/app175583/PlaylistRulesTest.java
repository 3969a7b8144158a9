/*
 * Tests Playlist navigation and shuffling, the SAVE/LOAD/EXPAND/CANCEL handling of the
 * Audio17313_PlaylistManager service, and MetadataFetchTask.parse on status pages. Manager actions
 * are run by calling onHandleIntent directly, so each finishes before the assertions that follow.
 * Results are read back through getStatus and lastBroadcast, which looks at the most recent
 * broadcast that the shadow application recorded. The current playlist is accessed through static
 * methods, so setUp clears it before each test.
 */
package com.mivorio.dev24957.app175583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
	/**
	 * Actions and broadcasts share the PM prefix, but extras use the different EXTRA prefix.
	 */
	private static final String PM = "com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev24957.app175583.PlaylistManager.extra.";
	private Application app;
	private Audio17313_PlaylistManager manager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		manager = Robolectric.setupService(Audio17313_PlaylistManager.class);
		// The playlist is held statically, so without this a playlist set by one test would still
		// be there in the next.
		Audio17313_PlaylistManager.setPlaylist(null);
	}

	private static Playlist playlist(int size) {
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("p", "Tracks");
		String[] files = new String[size], titles = new String[size], types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "http://h/" + i + ".mp3";
			titles[i] = "T" + i;
			types[i] = "REMOTE_FILE";
		}
		return b.addTracks(files, titles, titles, types).build();
	}

	private Intent action(String name) {
		return new Intent(PM + "action." + name).putExtra(EXTRA + "FILENAME", "f.json");
	}

	private String lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Strips PM plus "broadcast." to leave a suffix such as "PLAYLIST_LOADED"; it throws if
		// nothing was broadcast yet.
		return sent.get(sent.size() - 1).getAction().substring(PM.length() + "broadcast.".length());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist p = playlist(3);
		p.setCurrentIndex(2);
		// With the default repeat mode, a track ending on the last index (2) does not advance, but
		// a manual advance wraps to 0.
		assertFalse(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.currentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.currentIndex());
		// ONE_TRACK repeats on TRACK_ENDED (the index stays 0), while MANUAL still moves on, to 1.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.currentIndex());
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, p.currentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		// ALL_TRACKS wraps 2 to 0 when a track ends, and previous() wraps 0 back to 2.
		assertTrue(p.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.currentIndex());
		assertTrue(p.previous());
		assertEquals(2, p.currentIndex());
		assertFalse(playlist(0).advance(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
		Playlist p = playlist(6);
		p.setCurrentIndex(4);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		// Shuffling puts the current index, 4, first in shuffleOrder.
		assertEquals(Integer.valueOf(4), p.shuffleOrder.get(0));
		List<Integer> played = new ArrayList<>();
		while (p.advance(Playlist.AdvanceReason.TRACK_ENDED))
			played.add(p.currentIndex());
		// Advancing walks the other five entries of shuffleOrder in order, then returns false at
		// its end.
		assertEquals(p.shuffleOrder.subList(1, 6), played);
		p.previous();
		// previous() from the last shuffled entry goes back to shuffleOrder[4].
		assertEquals(p.shuffleOrder.get(4), Integer.valueOf(p.currentIndex()));
		// an order that no longer fits the tracks is made anew
		p.shuffleOrder = new ArrayList<>(List.of(0, 1));
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(6, p.shuffleOrder.size());
	}

	@Test
	public void savedPlaylistLoadsBackWhileYoungerThanTheMaximumAge() throws Exception {
		Playlist saved = playlist(3);
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.shuffle();
		saved.setCurrentIndex(1);
		Audio17313_PlaylistManager.setPlaylist(saved);
		manager.onHandleIntent(action("SAVE"));
		assertEquals(PlaylistStatus.SAVED, Audio17313_PlaylistManager.getStatus(app));
		// Clearing the playlist makes the LOAD below take its data from f.json.
		Audio17313_PlaylistManager.setPlaylist(null);

		manager.onHandleIntent(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
		assertEquals("PLAYLIST_LOADED", lastBroadcast());
		assertEquals(PlaylistStatus.FRESH, Audio17313_PlaylistManager.getStatus(app));
		Playlist loaded = Audio17313_PlaylistManager.getPlaylist();
		assertEquals(saved.items, loaded.items);
		assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
		assertEquals(1, loaded.currentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertTrue(loaded.isSameAs(saved));

		// After 5 ms the saved file is older than the 1 ms maximum age, so LOAD reports STALE and
		// PLAYLIST_NOT_LOADED.
		Thread.sleep(5);
		manager.onHandleIntent(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
		assertEquals(PlaylistStatus.STALE, Audio17313_PlaylistManager.getStatus(app));
		// a maximum age of 0 never goes stale
		manager.onHandleIntent(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertEquals("PLAYLIST_LOADED", lastBroadcast());

		// Replacing f.json with text that is not JSON makes LOAD fail.
		try (FileOutputStream out = app.openFileOutput("f.json", 0)) {
			out.write("not json".getBytes());
		}
		manager.onHandleIntent(action("LOAD"));
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
	}

	@Test
	public void managerReportsMissingFailedAndCancelledWork() {
		// No f.json exists yet in this test, so the status is NOT_FOUND.
		manager.onHandleIntent(action("LOAD"));
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
		assertEquals(PlaylistStatus.NOT_FOUND, Audio17313_PlaylistManager.getStatus(app));
		// Without the FILENAME extra, LOAD broadcasts ERROR instead of PLAYLIST_NOT_LOADED.
		manager.onHandleIntent(new Intent(PM + "action.LOAD"));
		assertEquals("ERROR", lastBroadcast());
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio17313_PlaylistManager.getStatus(app));
		// No playlist is set, as setUp left it, so EXPAND and SAVE both end in error states.
		manager.onHandleIntent(action("EXPAND"));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio17313_PlaylistManager.getStatus(app));
		manager.onHandleIntent(action("SAVE"));
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio17313_PlaylistManager.getStatus(app));

		// CANCEL goes through onStartCommand, and the LOAD handled after it is reported as
		// CANCELLED_LOADING.
		manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(action("LOAD"));
		assertEquals("ERROR", lastBroadcast());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio17313_PlaylistManager.getStatus(app));
		// a cancelled builder adds no more tracks
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "x");
		builder.cancel();
		assertEquals(0, builder.addTracks(new String[]{"a"}, new String[]{"a"}, new String[]{"a"}, new String[]{"ASSET"}).build().size());
		assertTrue(builder.isCancelled());
	}

	@Test
	public void statusPageParsing() throws Exception {
		ShoutcastMetadata m = MetadataFetchTask.parse(
				"<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>3,1,7,32,5,128,Band - Song, live</body></html>");
		assertEquals(3, m.currentListeners);
		assertEquals(1, m.online);
		assertEquals(7, m.peakListeners);
		assertEquals(32, m.maxListeners);
		assertEquals(5, m.totalListeners);
		assertEquals(128, m.bitrate);
		assertEquals("Band - Song, live", m.getStreamTitle());
		// Each pair is a page and the BadPage code expected for it: -1 for a page with no body, -3
		// for too few fields or a field that is not a number.
		String[][] bad = {{"<html>It works!</html>", "-1"}, {"<html><body>1,1,2</body></html>", "-3"},
				{"<html><body>1,on,2,3,4,5,x</body></html>", "-3"}};
		for (String[] page : bad) {
			try {
				MetadataFetchTask.parse(page[0]);
				fail(page[0]);
			} catch (MetadataFetchTask.BadPage e) {
				assertEquals(Integer.parseInt(page[1]), e.code);
			}
		}
	}
}
