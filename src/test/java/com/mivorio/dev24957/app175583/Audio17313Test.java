/*
 * Robolectric tests of the audio playlist screen, driven end to end with its playlist manager,
 * playback service and cache service running as in-process service objects. setUp binds the
 * playback and cache services to fixed instances and makes AsyncTasks run inline. pump() then
 * hands each service start the screen makes to the matching object until none are left, so a test
 * can act on the screen, pump, and read service state directly. The manager keeps its playlist in
 * a static field that setUp clears, so the first start in a test builds the playlist and saves it
 * to a file. Most tests follow one sequence: start(), act on a row, the options menu or a
 * context-menu group, pump(), then check views, broadcasts, toasts or dialogs.
 */
package com.mivorio.dev24957.app175583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class Audio17313Test {
	/**
	 * This is the prefix of the playlist manager's broadcast actions; broadcasts() strips it so
	 * tests compare only the event names.
	 */
	private static final String BROADCAST = "com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.broadcast.";
	private Application app;
	private Audio17313_PlaylistManager manager;
	private AudioService audio;
	private AudioCacheService cache;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Resets the manager's static playlist before each test, so no test sees a playlist left
		// behind by another.
		Audio17313_PlaylistManager.setPlaylist(null);
		// Every AsyncTask runs on the calling thread at execute time, so its results are in place
		// before pump returns; the cancel test swaps in a real thread for this reason.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every media source reports a 3000 ms duration and no preparation delay, which is why the
		// total time reads 0:03 and a 3100 ms wait reaches the end of a track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		manager = Robolectric.setupService(Audio17313_PlaylistManager.class);
		audio = Robolectric.setupService(AudioService.class);
		cache = Robolectric.setupService(AudioCacheService.class);
		// These service instances are registered as the binders for the start intents, so when the
		// screen binds, it talks to the same objects the test inspects.
		bind(new Intent("com.mivorio.dev24957.app175583.audio.action.START", null, app, AudioService.class), audio.onBind(null));
		bind(new Intent("com.mivorio.dev24957.app175583.AudioCache.action.START", null, app, AudioCacheService.class), cache.onBind(null));
	}

	private void bind(Intent intent, IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	/** Runs what the screen asked of the playlist manager and the player until nothing is left. */
	private void pump() {
		// The looper is idled first so messages posted by the last step have produced their
		// service starts before the queue is read. Handling an intent can start more services, so
		// the loop repeats until the started-service queue is empty.
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent i = shadowOf(app).getNextStartedService();
			if (i == null)
				return;
			// Each intent goes to its matching object. The manager and player use the instances
			// from setUp, while the loader, saver and downloader get a fresh service per intent.
			// Intents for any other class are taken off the queue and dropped.
			String cls = i.getComponent().getClassName();
			if (cls.equals(Audio17313_PlaylistManager.class.getName()))
				manager.onHandleIntent(i);
			else if (cls.equals(AudioService.class.getName()))
				audio.onStartCommand(i, 0, 1);
			else if (cls.equals(AudioCacheLoader.class.getName()))
				Robolectric.setupService(AudioCacheLoader.class).onHandleIntent(i);
			else if (cls.equals(AudioCacheSaver.class.getName()))
				Robolectric.setupService(AudioCacheSaver.class).onHandleIntent(i);
			else if (cls.equals(FileDownloader.class.getName()))
				Robolectric.setupService(FileDownloader.class).onHandleIntent(i);
		}
	}

	/**
	 * Pumps after setup so the playlist load or build requested while the screen starts has
	 * finished.
	 */
	private Audio17313 start() {
		Audio17313 a = Robolectric.buildActivity(Audio17313.class).setup().get();
		pump();
		return a;
	}

	private static View row(Audio17313 a, int index) {
		RecyclerView r = a.findViewById(R.id.recycler);
		// The RecyclerView creates child rows only once it is measured and laid out. At 480x1600
		// px the indexed rows exist, and getChildAt counts attached children, so an index equals
		// the adapter position only while nothing is scrolled.
		r.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		r.layout(0, 0, 480, 1600);
		return r.getChildAt(index);
	}

	private static String text(Object view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Names keep the order in which they were sent; actions without the prefix are skipped.
	 */
	private List<String> broadcasts() {
		List<String> names = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (i.getAction().startsWith(BROADCAST))
				names.add(i.getAction().substring(BROADCAST.length()));
		return names;
	}

	/**
	 * Inflates and prepares the options menu without an action bar, so the items' checked states
	 * show the playlist's current modes.
	 */
	private static MenuBuilder options(Audio17313 a) {
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** The context menu of a track, as its row's long press fills it. */
	private static ContextMenuBuilder contextMenu(Audio17313 a, int index) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		// populateContextMenu takes the adapter position directly, so no long press or row view is
		// needed.
		a.populateContextMenu(menu, index);
		return menu;
	}

	/**
	 * Returns group ids in menu order; tests compare these lists as the menu changes with playback
	 * and cache state.
	 */
	private static List<Integer> groups(Audio17313 a, int index) {
		ContextMenuBuilder menu = contextMenu(a, index);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			groups.add(menu.getItem(i).getGroupId());
		return groups;
	}

	/**
	 * Fires every item whose group id matches, then pumps so that any service the selection
	 * started has finished.
	 */
	private void select(Audio17313 a, int index, int group) {
		ContextMenuBuilder menu = contextMenu(a, index);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				a.onContextItemSelected(menu.getItem(i));
		pump();
	}

	/**
	 * Only these fields are set; everything else keeps the builder's defaults.
	 */
	private static AudioItem item(String url, String title, AudioItem.Type type, String artist, String album, String year) {
		AudioItem.Builder b = new AudioItem.Builder();
		b.url = url;
		b.title = title;
		b.type = type;
		b.artist = artist;
		b.album = album;
		b.year = year;
		return b.build();
	}

	@Test
	public void openingBuildsSavesAndThenReloadsThePlaylist() {
		Audio17313 a = start();
		// On a first start no playlist file exists, so the manager reports that nothing was
		// loaded, then expanded, then saved, in that order.
		assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertTrue(new File(app.getFilesDir(), "Audio17313_playlist.json").exists());
		String[] titles = a.getResources().getStringArray(R.array.Audio17313_track_titles);
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], text(row(a, i).findViewById(R.id.track_row_title)));

		// Clearing the record makes the list start at the second screen's own broadcasts, the
		// first of which must be a load of the saved file.
		shadowOf(app).clearBroadcastIntents();
		Audio17313 b = start();
		assertEquals("PLAYLIST_LOADED", broadcasts().get(0));
		assertEquals(titles.length, ((RecyclerView) b.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowTheService() {
		Audio17313 a = start();
		row(a, 1).performClick();
		pump();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals("Morning Tone", text(a.findViewById(R.id.track_title)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
		// Advances simulated time by one second; the screen's progress updates run during it, so
		// the seek bar reaches at least 1000 ms and the clock reads 0:01 of the 0:03 duration.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(((SeekBar) a.findViewById(R.id.seekbar)).getProgress() >= 1000);
		assertEquals("0:01", text(a.findViewById(R.id.time_current)));
		assertEquals("0:03", text(a.findViewById(R.id.time_total)));

		a.findViewById(R.id.pause).performClick();
		pump();
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		a.findViewById(R.id.next).performClick();
		pump();
		assertEquals("Evening Tone", text(a.findViewById(R.id.track_title)));
		a.findViewById(R.id.prev).performClick();
		pump();
		assertEquals("Morning Tone", audio.getTrackTitle());
		// at the end of the track the service goes on to the next one
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		pump();
		assertEquals("Evening Tone", audio.getTrackTitle());
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		a.findViewById(R.id.stop).performClick();
		pump();
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		// After stop the service has no current track, and the title shows the screen's empty
		// text.
		assertEquals("No track", text(a.findViewById(R.id.track_title)));
	}

	@Test
	public void aReloadedPlaylistKeepsTheTrackTheServiceIsPlaying() {
		Audio17313 a = start();
		row(a, 1).performClick();
		pump();
		Playlist playing = audio.getPlaylist();
		List<AudioItem> items = playing.items;
		// The new playlist keeps the same id but reorders the items. Old positions 3, 2 and 0 move
		// to 0, 1 and 2, and a retitled copy of item 1 goes to position 3, so the playing address
		// ends up at index 3.
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(playing.id, null);
		b.items = new ArrayList<>(List.of(items.get(3), items.get(2), items.get(0),
				item(items.get(1).url, "Morning Tone, new title", AudioItem.Type.REMOTE_FILE, null, null, null)));
		Playlist received = b.build();
		// the service's index no longer points at what it plays, so the track is looked up by its address
		playing.setCurrentIndex(0);
		Audio17313_PlaylistManager.setPlaylist(received);
		// Sends the manager's loaded broadcast by hand, so the screen passes the new playlist to
		// the service.
		app.sendBroadcast(new Intent(BROADCAST + "PLAYLIST_LOADED"));
		pump();
		// Index 3 is where the playing address now sits; the changed title does not prevent the
		// match, and the playback state moves over with it.
		assertEquals(3, received.currentIndex());
		assertEquals(AudioService.PlaybackState.Playing, received.playbackState);
		assertEquals(received, audio.getPlaylist());
	}

	@Test
	public void shuffleAndRepeatCycleWithToastAndIconAndAreKeptAcrossRestarts() {
		Audio17313 a = start();
		// Each tap switches a mode and shows a toast. Repeat goes from off to one track, shown as
		// a ring icon, then to all tracks, shown as a rectangle icon.
		a.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		ImageView repeat = a.findViewById(R.id.indicator_repeat);
		assertEquals(GradientDrawable.RING, ((GradientDrawable) repeat.getDrawable()).getShape());
		a.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(GradientDrawable.RECTANGLE, ((GradientDrawable) repeat.getDrawable()).getShape());

		// A second screen must show both modes still set, and its options menu checks them;
		// picking the off items then unchecks both.
		Audio17313 b = start();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio17313_PlaylistManager.getPlaylist().shuffleMode);
		MenuBuilder menu = options(b);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		b.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
		b.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_off));
		menu = options(b);
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void optionsMenuRefreshesSharesStopsAndGoesToTheCurrentTrack() {
		Audio17313 a = start();
		MenuBuilder menu = options(a);
		MenuItem refresh = menu.findItem(R.id.refresh);
		shadowOf(app).clearBroadcastIntents();
		// The refresh item gets an action view at once, and that view is removed only after the
		// playlist has been expanded and saved again.
		a.onOptionsItemSelected(refresh);
		assertNotNull(refresh.getActionView());
		pump();
		// A refresh skips the not-loaded step, so only the expand and save events are broadcast.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertNull(refresh.getActionView());

		row(a, 1).performClick();
		pump();
		a.onOptionsItemSelected(menu.findItem(R.id.share));
		// The share text for the playing track is its title followed by its address.
		assertEquals("Listening to Morning Tone http://localhost:8089/tracks/track1.wav",
				shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		a.onOptionsItemSelected(menu.findItem(R.id.stop));
		pump();
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		// With playback stopped there is no current track, so going to it only shows a toast.
		a.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsFileTagsAndTheStreamsStatusPage() throws Exception {
		// Port 0 lets the system choose a free port; the server serves the track files and a /live
		// status page.
		MediaServer server = MediaServer.start(0);
		try {
			Audio17313 a = start();
			List<AudioItem> items = Audio17313_PlaylistManager.getPlaylist().items;
			String track = server.baseUrl() + "/tracks/track1.wav";
			// Rows 1 and 3 are pointed at the server, one as a remote file and one as a live
			// stream.
			items.set(1, item(track, "Morning Tone", AudioItem.Type.REMOTE_FILE, null, null, null));
			items.set(3, item(server.baseUrl() + "/live", "Harbor Lane Radio", AudioItem.Type.LIVE_STREAM, null, null, null));
			// The shadow retriever returns these tags for this exact source string, so the
			// dialog's artist, album and year come from the file, since the playlist item's own
			// tags are null.
			ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Studio");
			ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in Tones");
			ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

			// Selecting group 6 on row 1 ends in a dialog with the file's tags, and the status
			// field stays hidden for a file.
			select(a, 1, 6);
			Dialog d = ShadowDialog.getLatestDialog();
			assertEquals("Morning Tone", text(d.findViewById(R.id.title_text)));
			assertEquals("Mivorio Studio", text(d.findViewById(R.id.artist_text)));
			assertEquals("Stand-in Tones", text(d.findViewById(R.id.album_text)));
			assertEquals("2024", text(d.findViewById(R.id.year_text)));
			assertEquals(View.GONE, d.findViewById(R.id.shoutcast_text).getVisibility());

			select(a, 3, 6);
			d = ShadowDialog.getLatestDialog();
			// For a live stream, the title field joins the item title and the stream name from the
			// status page with a blank line. The status text lists what the page reports, and the
			// tag fields are hidden.
			assertEquals("Harbor Lane Radio\n\nMivorio Radio - Morning Show", text(d.findViewById(R.id.title_text)));
			assertEquals("Station is on air\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps",
					text(d.findViewById(R.id.shoutcast_text)));
			assertEquals(View.GONE, d.findViewById(R.id.artist_text).getVisibility());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aPageThatIsNoStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		// Every request counts one hit and gets an ordinary HTML page with status 200.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			byte[] body = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Audio17313 a = start();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
			Audio17313_PlaylistManager.getPlaylist().items.set(3, item(url, "Radio", AudioItem.Type.LIVE_STREAM, null, null, null));
			select(a, 3, 6);
			// The screen remembers the address whose page held no status data.
			assertEquals(url, a.lastBadHtml);
			select(a, 3, 6);
			// The second selection reuses the remembered result without a request, so the server
			// has seen one hit, and the title is the plain item title.
			assertEquals(1, hits.get());
			assertEquals("Radio", text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text)));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
		// The socket is bound but never answers, so the fetch stays in progress until it is
		// cancelled.
		try (ServerSocket silent = new ServerSocket(0)) {
			Audio17313 a = start();
			// From here on AsyncTasks run on a background thread, so the blocked fetch does not
			// stall the test thread.
			ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
			Audio17313_PlaylistManager.getPlaylist().items.set(3,
					item("http://127.0.0.1:" + silent.getLocalPort() + "/live", "Radio", AudioItem.Type.LIVE_STREAM, null, null, null));
			select(a, 3, 6);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertNotNull(a.trackInfoTask);
			// Cancelling the progress dialog and idling must drop the task reference and clear the
			// showing flag.
			progress.cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(a.trackInfoTask);
			assertFalse(a.showingTrackInfo);
		}
	}

	@Test
	public void shareTextNamesTheTagsThereAreAndTheWebAddress() {
		Audio17313 a = start();
		List<AudioItem> items = Audio17313_PlaylistManager.getPlaylist().items;
		items.set(0, item("a.wav", "Song", AudioItem.Type.ASSET, null, "Live", "2020"));
		items.set(1, item("http://h/s.mp3", "Song", AudioItem.Type.REMOTE_FILE, "Band", null, "2021"));
		items.set(2, item("http://h/t.mp3", "", AudioItem.Type.REMOTE_FILE, "Band", null, null));
		// Tags that are present go in parentheses in the order artist, album, year, and null tags
		// are skipped. Remote files add their address, while an asset does not. An empty title
		// leaves only the address, with no tags at all.
		String[] expected = {"Listening to Song (Live, 2020)", "Listening to Song (Band, 2021) http://h/s.mp3", "Listening to http://h/t.mp3"};
		for (int i = 0; i < expected.length; i++) {
			select(a, i, 4);
			assertEquals(expected[i], shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void setRingtoneServiceRegistersTheTrackAsDefaultSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);
		Intent intent = new Intent(app, SetRingtoneService.class);
		// An asset item names a file packaged with the app, and TYPE_NOTIFICATION selects the
		// notification sound setting.
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item("Audio17313_welcome.wav", "Welcome Chime", AudioItem.Type.ASSET, null, null, null));
		intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		service.onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent done = sent.get(sent.size() - 1);
		assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, done.getAction());
		// The URI in the done broadcast must be the one stored as the notification sound, and the
		// data behind it must be readable with the expected length.
		assertEquals(done.getStringExtra(SetRingtoneService.EXTRA_URI),
				Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(done.getStringExtra(SetRingtoneService.EXTRA_URI)))) {
			assertEquals(8044, in.readAllBytes().length);
		}

		// A live stream cannot be set as a sound, so the service ends with the error broadcast.
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item("http://h/live", "Radio", AudioItem.Type.LIVE_STREAM, null, null, null));
		service.onHandleIntent(intent);
		sent = shadowOf(app).getBroadcastIntents();
		assertEquals(SetRingtoneService.ACTION_ERROR, sent.get(sent.size() - 1).getAction());

		// a source that is missing leaves no empty entry in the media store
		int inserts = shadowOf(app.getContentResolver()).getInsertStatements().size();
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item("missing.wav", "Missing", AudioItem.Type.ASSET, null, null, null));
		service.onHandleIntent(intent);
		sent = shadowOf(app).getBroadcastIntents();
		assertEquals(SetRingtoneService.ACTION_ERROR, sent.get(sent.size() - 1).getAction());
		assertEquals(inserts, shadowOf(app.getContentResolver()).getInsertStatements().size());
	}

	@Test
	public void downloadAndPlayPlaysTheTrackOnceItIsDownloaded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaServer server = MediaServer.start(0);
		try {
			Audio17313 a = start();
			String track = server.baseUrl() + "/tracks/track1.wav";
			Audio17313_PlaylistManager.getPlaylist().items.set(1, item(track, "Morning Tone", AudioItem.Type.REMOTE_FILE, null, null, null));
			// Group 11 downloads through the cache and then plays. Because pump runs the
			// downloader inline, the file exists and the service is playing by the time select
			// returns.
			select(a, 1, 11);
			assertTrue(new File(cache.getFilePath(track)).exists());
			assertEquals(AudioService.PlaybackState.Playing, audio.getState());
			assertEquals("Morning Tone", audio.getTrackTitle());
		} finally {
			server.stop();
		}
	}

	@Test
	public void contextMenuOffersTheTracksActionsAndCacheSyncDropsEntriesWithoutFiles() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The controller is kept so the same screen can be paused, stopped and restarted later.
		ActivityController<Audio17313> controller = Robolectric.buildActivity(Audio17313.class).setup();
		pump();
		Audio17313 a = controller.get();
		String url = Audio17313_PlaylistManager.getPlaylist().urlAt(1);
		// Rows 1 and 3 get different menus, and playing row 1 and then changing its cache state
		// changes its groups again.
		assertEquals(List.of(6, 4, 14, 12, 11), groups(a, 1));
		assertEquals(List.of(6, 4, 14), groups(a, 3));
		row(a, 1).performClick();
		pump();
		assertEquals(List.of(6, 4, 16, 17, 18, 12, 11), groups(a, 1));
		// setState, setDownloaded and setPath write the cache map directly, so the menu reacts
		// without any download.
		cache.setState(url, CacheItem.CacheItemState.DOWNLOADING);
		assertEquals(List.of(6, 4, 16, 17, 18, 13), groups(a, 1));

		cache.setState(url, CacheItem.CacheItemState.DOWNLOADED);
		cache.setDownloaded(url, true);
		// gone.wav is never created and kept.wav is, so after the reload only the kept entry still
		// has a file.
		cache.setPath(url, new File(app.getCacheDir(), "gone.wav").getPath());
		String kept = Audio17313_PlaylistManager.getPlaylist().urlAt(2);
		File keptFile = new File(app.getCacheDir(), "kept.wav");
		assertTrue(keptFile.createNewFile());
		cache.setDownloaded(kept, true);
		cache.setPath(kept, keptFile.getPath());
		assertEquals(List.of(6, 4, 16, 17, 18, 19), groups(a, 1));

		// leaving the screen unbinds the cache service, which saves its map as it ends; back on the
		// screen, a new one loads the map and its entries are checked against the files
		controller.pause().stop();
		// onDestroy is called by hand because the test holds this service object outside the
		// framework; pump then runs the saver it started.
		cache.onDestroy();
		pump();
		// A new instance is bound in place of the old one, so the restarted screen loads the saved
		// map into it.
		cache = Robolectric.setupService(AudioCacheService.class);
		bind(new Intent("com.mivorio.dev24957.app175583.AudioCache.action.START", null, app, AudioCacheService.class), cache.onBind(null));
		controller.restart();
		pump();
		// the playing track keeps an entry for its state, but no longer the downloaded file
		assertFalse(cache.getItem(url).keepOnDisk);
		// An entry whose file is gone reports an empty path.
		assertEquals("", cache.getFilePath(url));
		assertTrue(cache.isCached(kept));
	}
}
