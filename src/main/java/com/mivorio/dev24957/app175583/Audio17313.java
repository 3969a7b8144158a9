/*
 * Plays a fixed list of audio tracks on one screen, backed by a bound playback service and a bound
 * cache service. In onCreate the playlist is either built straight from four resource arrays, or
 * requested from the playlist manager service, whose replies arrive as broadcasts to
 * PlaylistManagerReceiver. Playback events come back as broadcasts to AudioServiceReceiver, which
 * drives the seek bar, the time texts, the title, the play/pause buttons and the blinking paused
 * time. Shuffle and repeat choices live in a named preferences file and are pushed to both this
 * screen's playlist and the service's. Each row's context menu offers track info dialogs, sharing,
 * ringtone setting after permission steps, and play and cache actions. onStart binds the services
 * and registers the receivers, and onStop releases them.
 */
package com.mivorio.dev24957.app175583;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class Audio17313 extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.TrackMenuListener, PlaylistAdapter.TrackClickListener {

	private static boolean enabled = true;
	/**
	 * The field is static, so every instance of this screen shares one helper. shouldShowAd asks
	 * it with a fixed key.
	 */
	private static MivorioActivity.ActivityHelper adHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Dialog ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog switch
	 * on them to build and fill each dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQ_CODE_WRITE_SETTINGS = 50;
	/**
	 * These codes serve as permission request codes and as the stored pendingPermissionType.
	 * requestStorageAndSet and onRequestPermissionsResult map each one to its RingtoneManager
	 * type, so code 1 becomes TYPE_RINGTONE.
	 */
	private static final int PERMISSION_REQ_CODE_RINGTONE = 1;
	private static final int PERMISSION_REQ_CODE_NOTIFICATION = 2;
	private static final int PERMISSION_REQ_CODE_ALARM = 3;
	/**
	 * Context menu group ids; onContextItemSelected switches on the group. The play and cache
	 * entries use the literal groups 11 to 19 instead.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	@Override
	protected final boolean shouldShowAd() {
		return adHelper.isEnabled(this, "none");
	}


	/**
	 * Turns playback service broadcasts into control updates, but only while the service is
	 * playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about any other playlist are dropped, so these controls stay idle while
			// the service plays something else.
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.mivorio.dev24957.app175583.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev24957.app175583.extra.STATE");
				@SuppressWarnings("unused")
				int playerType = intent.getIntExtra("com.mivorio.dev24957.app175583.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; Enum.valueOf throws for an
				// unknown name and for null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Playing redraws the whole playback area through updatePlaybackUi, which also
					// restarts the one-second progress polling, and ends any blinking.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts the current time blinking, so the
					// paused position stands out.
					case Paused:
						updatePlayPauseVisibility(false);
						startBlinking();
						break;
					case Stopped:
						// onStop clears seekBar, so a Stopped broadcast received afterwards looks
						// the view up again before resetting it.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrentText("0:00");
						updatePlayPauseVisibility(false);
						stopBlinking();
						// The title is blanked unless it already shows the no-track text, so that
						// text stays visible once set.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Preparing:
						// Preparing shows the new track's title at once and resets progress to
						// zero before any position broadcast arrives.
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrentText("0:00");
						break;
					default:
						break;
				}

				// Every state change redraws all rows so the row marks follow the new state.
				// recyclerView is set in onCreate and is expected to be non-null here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev24957.app175583.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is applied to the seek bar as is, and its formatted value
				// becomes the current time text; a missing extra gives 0.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev24957.app175583.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeCurrentText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev24957.app175583.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev24957.app175583.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string. A non-empty text is
				// blanked while the service is stopped, unless the title already shows no-track,
				// so a stopped player shows no stale title.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						status = "";
				}
				setTrackTitle(status);
			} else if ("com.mivorio.dev24957.app175583.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev24957.app175583.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev24957.app175583.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}


	/**
	 * Reacts to cache service broadcasts: a finished cache load starts a sync of the cache
	 * entries, and a download started with autoplay plays its track when done.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev24957.app175583.AudioCache.broadcast.LOADED".equals(action)) {
				// The sync runs on the map the load has just put in place.
				if (cacheSyncTask != null)
					cacheSyncTask.cancel(true);
				// The activity field must be set before execute, because doInBackground reads the
				// playlist and both services through it.
				cacheSyncTask = new TrackCacheSyncTask();
				cacheSyncTask.activity = Audio17313.this;
				cacheSyncTask.execute();
			} else if (intent.getBooleanExtra("com.mivorio.dev24957.app175583.extra.AUTOPLAY", false) && playlist != null) {
				// DOWNLOADED or ALREADY_IN_CACHE after "Download and play": the track plays as Play does.
				String url = intent.getStringExtra("com.mivorio.dev24957.app175583.extra.FROM_URI");
				// The first row whose URL equals the FROM_URI extra exactly, case included, is
				// played; when no row matches, nothing happens.
				for (int i = 0; i < playlist.size(); i++) {
					if (playlist.urlAt(i) != null && playlist.urlAt(i).equals(url)) {
						playTrackAt(i);
						break;
					}
				}
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev24957.app175583.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev24957.app175583.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}


	/**
	 * Applies the playlist manager's replies: load and expand results replace this screen's
	 * playlist, a failed load triggers an expand, and an expand error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// synced is worked out before playlist is replaced. It is true when the service is
				// bound and either has no playlist or has one that isSameAs this screen's old
				// list, and only then does the service receive the new list below.
				boolean synced = true;
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)))
					synced = false;
				// The modes are read from preferences before the swap, so the user's current
				// shuffle and repeat choices override whatever the received playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the playlist over through a static field, not through the
				// intent; a null means there is nothing to apply.
				Playlist received = Audio17313_PlaylistManager.getPlaylist();
				if (received != null) {
					playlist = received;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist is called after playlist has been replaced, so inside it
					// the screen's playlist and the received one are the same object.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The freshly loaded playlist, now with the current modes, is written back to
					// the same file.
					savePlaylistToFile();
					if (synced) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					// A service that is paused on this playlist gets its time blinking again after
					// the redraw.
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			} else if ("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy was loaded, so the playlist is rebuilt from the resource
				// arrays through the manager.
				expandPlaylist();
			} else if ("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, without the save here, because expandPlaylist already
				// asked the manager to save after expanding; the spinner stops whether or not a
				// playlist was received.
				boolean synced = true;
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)))
					synced = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist received = Audio17313_PlaylistManager.getPlaylist();
				if (received != null) {
					playlist = received;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (synced) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
				// an effect: it stops the spinner that expandPlaylist started.
				String statusName = intent.getStringExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current item selected where possible.
	private void syncServicePlaylist(Playlist received) {
		// Nothing happens while the service is unbound or when no playlist was received.
		if (audioService != null && received != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validateState();
				// Callers have already stored received in playlist, so current and received are
				// the same object here and the check compares the service's list with the received
				// one, first by identity, then field by field through all ten fields.
				Playlist current = playlist;
				boolean equal;
				if (current == servicePlaylist) {
					equal = true;
				} else if (current != null) {
					equal = EqualsHelper.equal(servicePlaylist.id, current.id)
							&& EqualsHelper.equal(servicePlaylist.ownerClass, current.ownerClass)
							&& EqualsHelper.equal(servicePlaylist.source, current.source)
							&& EqualsHelper.equal(servicePlaylist.folder, current.folder)
							&& EqualsHelper.equal(servicePlaylist.shuffleMode, current.shuffleMode)
							&& EqualsHelper.equal(servicePlaylist.title, current.title)
							&& EqualsHelper.equal(servicePlaylist.repeatMode, current.repeatMode)
							&& EqualsHelper.equal(servicePlaylist.lastModified, current.lastModified)
							&& EqualsHelper.equal(servicePlaylist.items, current.items)
							&& EqualsHelper.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
				} else {
					equal = false;
				}
				// When the lists differ and isSameAs also says they are different playlists, the
				// method returns without handing anything to the service, so its playback is left
				// alone.
				if (!equal) {
					if (!servicePlaylist.isSameAs(received))
						return;
					// The service's current index is kept if it is valid and its item is still the
					// service's current item. For example, if the service sits on index 3 holding
					// that very item, received also gets index 3.
					int index = servicePlaylist.currentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
						// Otherwise the current item is searched for in received, first with
						// equals, then by URL ignoring case; the first match wins and no match
						// leaves index at -1.
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (received.items != null) {
								int size = received.items.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(received.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								// Check again using URL only
								String url = currentItem.url;
								if (received.items != null && url != null) {
									int size = received.items.size();
									for (int i = 0; i < size; i++) {
										if (url.equalsIgnoreCase(received.items.get(i).url)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}

					// An index of -1 or out of range leaves received's own current index
					// untouched.
					if (received.isValidIndex(index))
						received.setCurrentIndex(index);
				}
				// received takes the service's playback state, which savePlaylistState later
				// stores by name.
				received.playbackState = audioService.getState();
			}

			// Reached when the service had no playlist, or when the lists were equal or the same
			// playlist; in each case the service now plays from received.
			audioService.setPlaylist(received);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Fills the info texts for a live stream from fetched metadata and swaps the progress dialog
	 * for the info dialog. The work is posted to handler so the dialogs are handled on the thread
	 * that created the handler, and with no handler nothing is shown.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata meta) {
		// The fetch is over, so the task and item are dropped; a later cancel of the progress
		// dialog then has nothing to cancel.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// ShoutcastMetadata.empty() is compared by identity. Null or that value means
					// nothing was fetched, and only the item's title is shown.
					if (meta != null && meta != ShoutcastMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						// The stream title follows the item title after one blank line. Title
						// "Radio" with stream title "Song" gives "Radio", an empty line, then
						// "Song".
						if (meta.getStreamTitle().length() > 0)
							trackInfoTitle = item.title + newLine + newLine +
							meta.getStreamTitle();
						else
							trackInfoTitle = item.title;
						// A zero online field reads as offline. The status line is followed by the
						// current and total listeners, the peak, the maximum and the bitrate, each
						// on its own line.
						String status = (meta.online != 0) ?
								getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoShoutcast = status + newLine +
								getString(R.string.metadata_current_listeners,
										meta.currentListeners, meta.totalListeners) + newLine +
								getString(R.string.metadata_peak_listeners,
										meta.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners,
										meta.maxListeners) + newLine +
								getString(R.string.metadata_bitrate,
										meta.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Live streams carry no tags, so the artist, album and year sections are left
					// empty and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The old info dialog is removed so that showDialog builds a new one, and
					// onPrepareDialog then fills it from the fields set here.
					refreshTrackInfoDialog();
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Asks the playlist manager service to load the playlist from its JSON file, passing the
	 * allowed age in milliseconds. Its reply comes back as a broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent service = new Intent("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.action.LOAD", null,
				this, Audio17313_PlaylistManager.class);
		service.putExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.FILENAME", "Audio17313_playlist.json");
		service.putExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(service);
	}

	private void expandPlaylist() {
		// The application context is used for the intent, so it does not hold this activity.
		Intent service = new Intent("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio17313_PlaylistManager.class);
		// First create the playlist and hand it to the playlist manager.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same id that onCreate gives the playlist it builds directly.
		builder.id = "Audio17313/playlist_175583_24957_17313";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = this.getClass().getName();
		// The empty playlist is handed over through the static setter before the service starts;
		// the manager fills it from the resource arrays named below.
		Audio17313_PlaylistManager.setPlaylist(builder.build());

		service.putExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.FILES_RES_ID", R.array.Audio17313_track_files);

		service.putExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio17313_track_titles);
		service.putExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio17313_track_descriptions);
		service.putExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio17313_track_types);

		service.putExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.FILENAME", "Audio17313_playlist.json");

		// The manager is asked to save after expanding, which is why the EXPANDED branch of the
		// receiver and onStop do not save it again.
		service.putExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(service);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshSpinner();
	}

	/**
	 * Shows the current playlist in the list and restores the saved scroll position. It also
	 * starts the first track if playback was requested before the list was ready.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// The first call creates the adapter with this activity as both the menu and click
				// listener; later calls only swap the adapter's playlist.
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				// listIndex is the first fully visible row stored by savePlaylistState, and 0 when
				// nothing was stored.
				int listIndex = state.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Start pending playback only once the list has been populated.
			if (pendingRefresh && playlist != null && audioService != null) {
				// The first track is played when the service is idle, or when it is paused on some
				// other playlist. pendingRefresh is cleared either way, so this happens at most
				// once per request.
				boolean synced = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isIdle() ||
						(audioService.isPaused() && !synced)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Stores the scroll position, the playlist's playback state and its current index in this
	 * activity's own preferences. commit writes synchronously, before onPause returns.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, so 0
			// is stored instead.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				SharedPreferences.Editor editor = state.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// name() needs a non-null playbackState on the playlist.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The running flag keeps repeated Paused broadcasts from queueing more than one pending blink
	 * callback.
	 */
	private void startBlinking() {
		if (blinkScheduler != null) {
			BlinkScheduler scheduler = blinkScheduler;
			if (!scheduler.running) {
				// The first toggle happens one interval after the call.
				scheduler.handler.postDelayed(scheduler.task, scheduler.intervalMillis);
				scheduler.running = true;
			}
		}
	}

	private void stopBlinking() {
		// Without currentTimeView nothing is reset, and the running flag keeps its value.
		if (blinkScheduler != null && currentTimeView != null) {
			BlinkScheduler scheduler = blinkScheduler;
			scheduler.handler.removeCallbacks(scheduler.task);
			scheduler.running = false;
			// The time text ends visible, whichever phase the blink was in when it stopped.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the service is bound, a playlist exists, and the service's playlist isSameAs
	 * this screen's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Gives the user-facing name for a RingtoneManager type, used in error toasts. Any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private boolean canWriteSettings() {
		// Writing system settings needs a user grant only from Android M on; earlier versions
		// always count as allowed.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				? Settings.System.canWrite(this)
				: true;
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false,
		// and then the ringtone entry is hidden and refused.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The refresh menu item is set only when the menu keeps it, and null otherwise.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
	 * later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set when the playlist comes from the
	 * manager.
	 */
	private boolean needRefreshAction;
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				// SEQUENTIAL and any unknown mode reset the icon and use the plain icon colour.
				// SHUFFLE only tints the current drawable with the accent colour.
				default:
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Applies a shuffle mode to this screen's playlist and to the service's, updates the icon,
	 * stores the mode and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				audioServicePlaylist.shuffleMode = mode;
				if (mode == Playlist.ShuffleMode.SHUFFLE) {
					boolean shuffled = false;
					/* If the shuffle orders are the same and have the same items, use the same order.
					   Otherwise, shuffle. */
					Playlist p = playlist;
					if (p != null && p.shuffleOrder != null) {
						// The service's list takes a copy of the local order when it is empty or
						// has as many items as the order has entries. With 5 local entries and 5
						// service items the order is copied; with 6 service items the service list
						// shuffles on its own.
						if (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0 ||
								p.shuffleOrder.size() == audioServicePlaylist.items.size()) {
							audioServicePlaylist.shuffleOrder = new ArrayList<Integer>(p.shuffleOrder);
							shuffled = true;
						}
					}

					if (!shuffled) {
						audioServicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIcon(mode);
		// Modes go into a named preferences file rather than the activity's own preferences used
		// by savePlaylistState; getShuffleMode and getRepeatMode read them back from there.
		SharedPreferences state = getSharedPreferences("com.mivorio.dev24957.app175583.AudioActivity", MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * OFF and ALL_TRACKS share one drawable and differ only by colour; ONE_TRACK uses its own
	 * drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Applies a repeat mode to the service and the local playlist, updates the icon, stores the
	 * mode and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences state = getSharedPreferences("com.mivorio.dev24957.app175583.AudioActivity", MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences state = getSharedPreferences("com.mivorio.dev24957.app175583.AudioActivity", MODE_PRIVATE);
		if (state != null) {
			// OFF is the default when nothing is stored. A stored name that is not a RepeatMode
			// constant makes valueOf throw.
			mode = Playlist.RepeatMode.valueOf(state.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			// Used only when no preferences object is available: the playlist's mode, then the
			// service's, then OFF.
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences state = getSharedPreferences("com.mivorio.dev24957.app175583.AudioActivity", MODE_PRIVATE);
		if (state != null) {
			// SEQUENTIAL is the default when nothing is stored; an unknown stored name makes
			// valueOf throw.
			mode = Playlist.ShuffleMode.valueOf(state.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			// Without preferences the playlist's mode wins, then the service's, then SEQUENTIAL.
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * True when the playlist comes from the playlist manager rather than being built in onCreate;
	 * it is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests that the first track play once both the list and the service are ready. onCreate
	 * clears it.
	 */
	private boolean pendingRefresh;
	/**
	 * Binds both services, registers the four receivers and draws the controls. Every step is
	 * guarded, so a repeated start neither binds twice nor registers a receiver twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingService) {
			// bindingService blocks a second bind while the first connection is still pending;
			// onStop clears it along with serviceBound.
			bindingService = true;
			Intent service = new Intent("com.mivorio.dev24957.app175583.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.mivorio.dev24957.app175583.extra.PLAYER_TYPE", 0);
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound is set before the connection exists, so onStop unbinds even if
			// onServiceConnected never ran.
			cacheBound = true;
			Intent cache = new Intent("com.mivorio.dev24957.app175583.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cache, cacheConnection, Context.BIND_AUTO_CREATE);
		}


		// onStop nulls every receiver, so each start registers new ones, and the null checks keep
		// one registration per start.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev24957.app175583.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev24957.app175583.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev24957.app175583.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev24957.app175583.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev24957.app175583.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev24957.app175583.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev24957.app175583.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev24957.app175583.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev24957.app175583.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev24957.app175583.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}

		// Until the service connects, this leaves the seek bar disabled; onServiceConnected
		// redraws once the service is there.
		updatePlaybackUi();
	}

	/**
	 * Looks up the seek bar again on each call. It is enabled only while the service plays this
	 * playlist, and then it shows the track's duration, position and times and seeks when dragged.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				// An inactive service leaves the bar at zero and does not touch the time texts.
				if (audioService.isActive()) {
					seekBar.setMax(audioService.getDuration());
					// The title is written only when the title view is not cached yet, as after
					// onStop or playTrackAt, so a title set by a broadcast is not overwritten.
					if (trackTitleView == null)
						setTrackTitle(audioService.getTrackTitle());
					int pos = audioService.getPosition();
					// -1 means the position is unknown, and both bar and text start at zero; the
					// same holds for a duration of -1.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeCurrentText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setTimeCurrentText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotalText(TimeFormatter.format(duration));
					} else {
						setTimeTotalText("0:00");
					}
					if (audioService.isPlaying()) {
						// progressRunnable moves the bar and re-posts itself every second while
						// the service keeps playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// nothing to do
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// nothing to do
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Only user drags seek; progress set by code, such as from position
						// broadcasts, does not reach the service.
						if (!fromUser || audioService == null)
							return;
						// The time text follows the drag even if the service has meanwhile
						// switched playlists, but only this playlist is seeked.
						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);
						setTimeCurrentText(TimeFormatter.format(progress));
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			}
		}
	}

	/**
	 * The static setPlaylist must come before startService, since the manager saves whatever
	 * playlist it holds when the intent arrives.
	 */
	private void savePlaylistToFile() {
		Intent service = new Intent("com.mivorio.dev24957.app175583.Audio17313.PlaylistManager.action.SAVE", null, this, Audio17313_PlaylistManager.class);
		service.putExtra("com.mivorio.dev24957.app175583.PlaylistManager.extra.FILENAME", "Audio17313_playlist.json");
		Audio17313_PlaylistManager.setPlaylist(playlist);
		startService(service);
	}

	private void setTimeTotalText(String text) {
		// The view is looked up once and cached; a missing view is skipped silently.
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setTimeCurrentText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only a playlist that comes from the manager is refreshed on return to this screen.
		if (playlistExpandable) {
			ContentAds.refresh();

			// An expanded playlist is expanded again, a saved one is reloaded with a one-day
			// maximum age; any other status does nothing.
			PlaylistStatus status = Audio17313_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * onPause saves the list state, so the scroll position and current track survive even if the
	 * process is then killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		// Set by onRetainCustomNonConfigurationInstance and cleared on each pause.
		retainingInstance = false;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id passed to onClick;
	 * dismissing the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private void requestWriteSettings(int type, int index) {
		// The pending request is stored before the dialog opens, so onActivityResult can carry on
		// after the system screen returns.
		pendingPermissionType = type;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch(id) {
							// OK opens the system screen where the user lets this package write
							// settings; the answer comes back as REQ_CODE_WRITE_SETTINGS.
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev24957.app175583"));
								startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, back and any other button all clear the pending request,
								// so nothing continues later.
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Sets the track as ringtone if storage permission is granted; otherwise requests it,
	 * showing an explanation first if needed.
	 */
	private void requestStorageAndSet(int type, int index) {
		// Stored for onRequestPermissionsResult, which reads the index back after the permission
		// dialog.
		pendingPermissionType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog shows only when Android reports that the user has refused
			// before; otherwise the system request goes out directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch(id) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingPermissionType is one of the three request codes,
										// so the result handler can map it back to its ringtone
										// type.
										ActivityCompat.requestPermissions(Audio17313.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission is already granted
			switch (type) {
				// With storage already granted, the type code is mapped straight to the
				// RingtoneManager type. Any other code does nothing but still clears the pending
				// request.
				case PERMISSION_REQ_CODE_RINGTONE:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQ_CODE_NOTIFICATION:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQ_CODE_ALARM:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Finishes a storage permission request started by requestStorageAndSet. A grant sets the
	 * pending track as the sound type that the request code stands for; a denial or an empty
	 * result array does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQ_CODE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQ_CODE_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQ_CODE_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// Codes other than the three ringtone codes go to the superclass, but the pending
				// request is still cleared below.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// User has interacted with the permissions dialog; either granted or denied.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the return from the write-settings screen is handled; the result code is ignored
		// because canWriteSettings asks the system directly.
		switch (requestCode) {
			case REQ_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					// When settings may now be written, the storage step runs with the stored type
					// and index; otherwise the request is dropped.
					if (pendingPermissionType != -1 && pendingTrackIndex != -1)
						requestStorageAndSet(pendingPermissionType, pendingTrackIndex);
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Hands the track at index to SetRingtoneService as the given sound type, after checking that
	 * external storage is mounted, that the track exists, that it is not a live stream, and, for
	 * ringtones, that the device has telephony. Each failed check shows a long toast.
	 */
	private void setAsRingtone(int index, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = null;
				// An out-of-range index leaves item null, which leads to the could-not-get-item
				// toast.
				if (playlist.isValidIndex(index))
					item = playlist.itemAt(index);
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() &&
							type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The item, the playlist's folder and the type travel as extras; the
						// ringtone service does the file work.
						intent.putExtra("com.mivorio.dev24957.app175583.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev24957.app175583.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev24957.app175583.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Saves the playlist, stops the cache sync, unbinds both services, unregisters all receivers
	 * and drops the cached views. Receivers are removed before the views are nulled, so no
	 * broadcast can reach a half-cleared screen.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving or expanding, since an expand
		// saves on its own.
		if (playlistExpandable && !Audio17313_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistToFile();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingService = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so the next start looks them up again, and updatePlaybackUi
		// then writes the title anew.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Makes listIndex current in the local playlist and asks the service to play it from this
	 * playlist. Nothing is sent when the adapter has no playlist or itemAt gives null for that
	 * index.
	 */
	private void playTrackAt(int listIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(listIndex);
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			Playlist p = playlistAdapter.playlist;
			if (p != null)
				item = p.itemAt(listIndex);
		}
		if (item != null) {
			if (audioService != null) {
				// The service is given this playlist, a start index of 0 and autoplay off before
				// the play intent names the track.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev24957.app175583.extra.TRACK_INDEX", listIndex);
				startService(intent);
				// Clearing the cached title view lets the next updatePlaybackUi write the new
				// track's title.
				trackTitleView = null;
				// If the service is not bound yet, the same intent is used to bind; the redraw
				// then happens in onServiceConnected.
				if (!serviceBound) {
					bindingService = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText keeps the last title so it survives recreation and so the stopped-state
		// checks can compare against the no-track text.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
				// Play starts at the playlist's current index, or 0 when there is no playlist.
				intent.putExtra("com.mivorio.dev24957.app175583.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
				intent.putExtra("com.mivorio.dev24957.app175583.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.previousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				// When the service is not on this playlist, prev and next only move the local
				// selection and redraw the rows, without starting playback.
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The toggle reads the stored mode, not the playlist field, so it stays in step with
			// the icon set from preferences.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing toasts; empty or
	 * null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Checks the cache entries of every playlist track in the background: it evicts kept entries
	 * whose files are gone, starts queued downloads, and marks the current track as playing,
	 * streaming or paused. onPostExecute redraws the rows only when something changed.
	 */
	final class TrackCacheSyncTask extends AsyncTask {
		Audio17313 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task, for example one replaced by a newer LOADED broadcast or stopped in
			// onStop, leaves the list as it is.
			if (isCancelled())
				return;
			// doInBackground always returns a Boolean, so the cast and unboxing hold.
			Boolean changed = (Boolean) result;
			if (changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean dataChanged = false;

			if ( activity.playlist != null && activity.cacheService != null) {
				String state = Environment.getExternalStorageState();
				boolean externalStorageAvailable = false;
				// Read-only storage still counts as available, because the check below only tests
				// whether a file exists.
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					externalStorageAvailable = true;
				} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					externalStorageAvailable = true;
				}
				boolean autoCache = CacheSettings.isEnabled();

				if (activity.audioService != null) {

					// The current item counts only when the service plays this playlist; otherwise
					// AudioItem.empty() is used, so no track is treated as current.
					boolean onServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (onServicePlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					// Drop cache entries whose files are gone and bring each track's cache state up to date.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled())
							break;
						AudioItem track = activity.playlist.itemAt(i);
						if (track == null)
							continue;
						String uri = track.url;
						boolean thisTrackIsCurrentTrack = false;
						if (currentItem != null && track.url != null && currentItem.url != null) {
							// URLs are compared after normalizeUrl and ignoring case, so two
							// spellings of one address still match.
							thisTrackIsCurrentTrack =
									AudioItem.normalizeUrl(track.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
						}

						if (activity.cacheService.isCached(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.keepOnDisk) {
								// A kept entry is evicted when storage is unavailable, the URL is
								// empty, or its file no longer exists, so an unmounted card drops
								// every kept entry it checks.
								boolean exists = externalStorageAvailable
										&& activity.cacheService != null
										&& uri != null && uri.length() > 0
										&& (new File(activity.cacheService.getFilePath(uri))).exists();
								if (!exists) {
									activity.cacheService.evict(uri, false);
									dataChanged = true;
								}
							}

							CacheItem.CacheItemState cacheState = cacheItem.state;
							// Queued entries start downloading only when auto-caching is on, and
							// only for downloadable tracks that are not live streams.
							if (autoCache && cacheState == CacheItem.CacheItemState.QUEUED) {
								if (track.isDownloadable()
										&& !track.type.isLive()) {
									activity.cacheService.startDownload(track.url, false, false);
								}
							} else if (cacheState == CacheItem.CacheItemState.PLAYING ||
									cacheState == CacheItem.CacheItemState.STREAMING) {
								// A playing or streaming mark left on a track that is no longer
								// current is reset to STOPPED.
								if (!onServicePlaylist || !thisTrackIsCurrentTrack) {
									activity.cacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
									dataChanged = true;
								}
							}
						}

						// The current track's mark follows the service: STREAMING or PLAYING while
						// playing, PAUSED while paused. Each of these sets dataChanged, so the
						// rows are redrawn after every pass in those states.
						if (onServicePlaylist && thisTrackIsCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setState(uri, CacheItem.CacheItemState.STREAMING);
									dataChanged = true;
								} else {
									activity.cacheService.setState(uri, CacheItem.CacheItemState.PLAYING);
									dataChanged = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setState(uri, CacheItem.CacheItemState.PAUSED);
								dataChanged = true;
							}
						}
					}
				} else {
					// Without the audio service, only drop cache entries whose files are gone.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled())
							break;
						AudioItem track = activity.playlist.itemAt(i);
						if (track == null)
							continue;
						String uri = track.url;
						if (activity.cacheService.isCached(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.keepOnDisk) {
								boolean exists = externalStorageAvailable
										&& activity.cacheService != null
										&& uri != null && uri.length() > 0
										&& (new File(activity.cacheService.getFilePath(uri))).exists();
								if (!exists) {
									activity.cacheService.evict(uri, false);
									dataChanged = true;
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(dataChanged);
		}
	}

	/**
	 * Each run flips the current time text between visible and invisible. Starting with
	 * blinkVisible false, the first run hides the text and the next shows it again.
	 */
	private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and the time text to the service's position, then re-posts itself one
	 * second later while the service still plays. An unknown position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setTimeCurrentText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setTimeCurrentText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * With the menu ready, the refresh item's view becomes the progress layout. Before that, the
	 * request is remembered and onCreateOptionsMenu starts it.
	 */
	private void startRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.audio_refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Removing the action view brings back the plain refresh icon; the remembered request is
	 * cleared as well.
	 */
	private void stopRefreshSpinner() {
		if (this.refreshMenuItem != null)
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		startProgressWhenReady = false;
	}

	/**
	 * Keys in the named preferences file that hold the shuffle and repeat mode names.
	 */
	final static String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	final static String KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Builds a row's context menu. The row index becomes each entry's item id, which
	 * onContextItemSelected reads back as the track index; an invalid index gives an empty menu.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.itemAt(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone, notification and alarm entries start disabled, and the ringtone
				// entry also needs telephony; sharing is on by default.
				if (ringtoneMenuEnabled && hasTelephony())
					menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				if (notificationMenuEnabled)
					menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
				if (alarmMenuEnabled)
					menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
				if (shareMenuEnabled)
					menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
				if (item != null)
					populateTrackActions(menu, index, item);
			}
		}

	}

	/**
	 * The play and cache entries (groups 11-19 of onContextItemSelected) that apply to the track
	 * as it is now: play or resume, pause, stop, rewind, and download, cancel or delete its copy.
	 */
	private void populateTrackActions(ContextMenu menu, int index, AudioItem item) {
		// A row counts as current only when the service plays this playlist and the row is its
		// current index.
		boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
				&& playlist.isCurrentIndex(index);
		boolean playing = current && audioService.isPlaying();
		boolean paused = current && audioService.isPaused();
		CacheItem cached = cacheService != null && item.url != null ? cacheService.getItem(item.url) : null;
		// Resume and Play are never shown together. A paused current row, for example, gets
		// Resume, Stop and Rewind, plus any cache entries below.
		if (paused)
			menu.add(15, index, 0, R.string.audio_context_menu_resume);
		else if (!playing)
			menu.add(14, index, 0, R.string.audio_context_menu_play);
		if (playing)
			menu.add(16, index, 0, R.string.audio_context_menu_pause);
		if (playing || paused)
			menu.add(17, index, 0, R.string.audio_context_menu_stop);
		// Rewind needs a track that is not live and that is playing, paused, or has a stored cache
		// position above zero.
		if (!item.type.isLive() && ((playing || paused) || (cached != null && cached.playbackPosition > 0)))
			menu.add(18, index, 0, R.string.audio_context_menu_rewind);
		if (item.isDownloadable() && !item.type.isLive()) {
			// One cache choice applies: cancel while downloading, delete when the file is kept,
			// and download or download-and-play otherwise; a queued entry gets no cache entry at
			// all.
			if (cached != null && cached.state == CacheItem.CacheItemState.DOWNLOADING) {
				menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
			} else if (cached != null && cached.keepOnDisk) {
				menu.add(19, index, 0, R.string.audio_context_menu_delete_cached);
			} else if (cached == null || cached.state != CacheItem.CacheItemState.QUEUED) {
				menu.add(12, index, 0, R.string.audio_context_menu_download);
				menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
			}
		}
	}

	@Override
	public final void onTrackSelected(int index) {
		// Negative indexes are ignored.
		if (index >= 0) {
			playTrackAt(index);
		}
	}

	/**
	 * Builds the share text for a track, wrapped in the listening-to string. A title with artist,
	 * album or year gets them in parentheses, and a shareable URL is appended after a space. Title
	 * "Song", artist "A" and year "1999" give "Song (A, 1999)".
	 */
	private String getShareText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String s = text + " (";
					if (hasArtist) {
						s = s + artist;
						if (hasAlbum)
							s = s + ", " + album;
						if (hasYear)
							s = s + ", " + year;
					} else if (hasAlbum) {
						s = s + album;
						if (hasYear)
							s = s + ", " + year;
					} else if (hasYear) {
						s = s + year;
					}
					text = s + ")";
				}
				if (item.hasShareableUrl()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0)
					text = item.url;
				else
					text = "";
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	private void updatePlayPauseVisibility(boolean playing) {
		// Pause is shown only while playing this screen's playlist; exactly one of the two buttons
		// is visible.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean hasNewTrackInfo(String url) {
		// False for a null URL or for the URL whose status page last failed, so a failing live
		// stream is not fetched again and its info shows without metadata.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Drops the finished fetch and the texts of the track shown before.
	 */
	private void clearTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	/**
	 * Missing texts read as empty, and the new info is shown from its top.
	 */
	private void prepareTrackInfo() {
		if (trackInfoTitle == null)
			trackInfoTitle = "";
		if (trackInfoArtist == null)
			trackInfoArtist = "";
		if (trackInfoAlbum == null)
			trackInfoAlbum = "";
		if (trackInfoYear == null)
			trackInfoYear = "";
		if (trackInfoDescription == null)
			trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/**
	 * An info dialog kept from an earlier track is dropped, so the next showDialog builds it anew.
	 */
	private void refreshTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Tints the controls. -1 means take the control colour of the toolbar theme; with no such
	 * theme the accent stays as it was. The shuffle and repeat icons get a colour derived from the
	 * accent.
	 */
	private void applyAccentColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				accentColor = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, toolbarTheme));
		} else {
			accentColor = color;
		}
		iconColor = accentColor;
		int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
			iconColor = ThemeUtils.getIconColor(ThemeUtils.wrapTheme(this, theme), accentColor);
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(accentColor);
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(accentColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(accentColor);
	}

	@Override
	protected final void applyThemeColors(int background, int accent) {
		// -1 leaves the background as it is; any other value is stored and painted on the controls
		// bar.
		if (background != -1) {
			backgroundColor = background;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(backgroundColor);
		}
		applyAccentColor(accent);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio17313_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Carries out a context menu choice. The item id is the track index stored by
	 * populateContextMenu, and an id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case MENU_GROUP_RINGTONE:
					if (ringtoneMenuEnabled) {
						// Ringtone-type entries need the write-settings grant first; the break
						// inside the if skips that request once it is held, and
						// requestStorageAndSet then checks storage.
						if (canWriteSettings()) {
							requestStorageAndSet(PERMISSION_REQ_CODE_RINGTONE, itemId);
							break;
						}
						requestWriteSettings(PERMISSION_REQ_CODE_RINGTONE, itemId);
					}
					break;
				case MENU_GROUP_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSet(PERMISSION_REQ_CODE_NOTIFICATION, itemId);
							break;
						}
						requestWriteSettings(PERMISSION_REQ_CODE_NOTIFICATION, itemId);
					}
					break;
				case MENU_GROUP_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSet(PERMISSION_REQ_CODE_ALARM, itemId);
							break;
						}
						requestWriteSettings(PERMISSION_REQ_CODE_ALARM, itemId);
					}
					break;
				case MENU_GROUP_SHARE:
					if (shareMenuEnabled) {
						Intent intent;
						if (playlist != null) {
							AudioItem track = playlist.itemAt(itemId);
							if (track != null) {
								String text = getShareText(track);
								// An empty share text falls back to the listening-to string with
								// the app's name.
								String shareText = text.length() == 0
										? getString(R.string.listening_to, AppInfo.getAppName(this, shareThemeId))
										: text;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem track = playlist.itemAt(itemId);
						if (track != null) {
							trackInfoItem = track;
							// Only the progress dialog is shown here; onPrepareDialog starts the
							// fetch for trackInfoItem.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 11:
					// Download the track and play it when done
					if (playlist != null) {
						AudioItem track = playlist.itemAt(itemId);
						if (track != null && track.isDownloadable() && !track.type.isLive()) {
							if (cacheService != null) {
								// Autoplay is passed as true, so the DOWNLOADED or
								// ALREADY_IN_CACHE broadcast later plays the track through
								// AudioCacheServiceReceiver.
								cacheService.startDownload(track.url, false, true);
							} else {
								// Without a bound cache service the download is started by intent,
								// with the URL and the autoplay flag as extras.
								Intent intent = new Intent("com.mivorio.dev24957.app175583.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev24957.app175583.extra.FROM_URI", track.url);
								intent.putExtra("com.mivorio.dev24957.app175583.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case 12:
					// Download the track
					if (playlist != null) {
						AudioItem track = playlist.itemAt(itemId);
						if (track != null && track.isDownloadable() && !track.type.isLive()) {
							if (cacheService != null) {
								cacheService.startDownload(track.url, false, false);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev24957.app175583.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev24957.app175583.extra.FROM_URI", track.url);
							intent.putExtra("com.mivorio.dev24957.app175583.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				case 13:
					// Cancel a running download
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.itemAt(itemId);
						if (track != null) {
							AudioCacheService service = cacheService;
							String url = track.url;
							// A download is cancelled only while the cache service reports
							// DOWNLOADING for the URL; the cancel intent goes to FileDownloader.
							if (service.store != null && url != null && url.length() > 0) {
								CacheItem.CacheItemState state = service.getState(url);
								if (state == CacheItem.CacheItemState.DOWNLOADING) {
									Intent intent = new Intent("com.mivorio.dev24957.app175583.FileDownloader.action.CANCEL",
											null, service.getApplicationContext(), FileDownloader.class);
									intent.putExtra("com.mivorio.dev24957.app175583.extra.FROM_URI", url);
									service.startService(intent);
								}
							}
						}
					}
					break;
				case 14:
				case 15:
					// Play the track
					playTrackAt(itemId);
					break;
				case 16:
					// Pause the current track
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					// Stop the current track
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					// Rewind the track to its start
					if (audioService != null && playlist != null) {
						boolean changed;
						// Rewinding the current row seeks the service to 0 and resets the stored
						// cache position; other rows only have their stored position reset, and
						// only when the cache service is bound.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setPlaybackPosition(playlist.urlAt(itemId), 0);
							changed = true;
						} else if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.urlAt(itemId), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19:
					// Delete the cached file
					if (playlist != null) {
						AudioItem track = playlist.itemAt(itemId);
						if (track != null) {
							// With the cache service bound, the file is deleted directly;
							// otherwise a DELETE intent carries the URL.
							if (cacheService != null) {
								cacheService.deleteCachedFile(track.url);
								break;
							}
							Intent intent = new Intent("com.mivorio.dev24957.app175583.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev24957.app175583.extra.FROM_URI", track.url);
							startService(intent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every known group counts as handled, even when its checks let nothing happen.
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the screen: inflates the controls bar, wires the buttons and the list, restores
	 * saved fields, then builds the playlist or asks the manager for it, and finally sets the
	 * volume stream and the colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleResource(R.string.Audio17313_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id given in their own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (shareThemeId == -1)
			shareThemeId = AppInfo.getShareThemeId(this);
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info fetch in progress or an open info dialog both count as restoring.
			restoringTrackInfo = trackInfoItem != null || showing;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		pendingRefresh = false;
		// While the manager is already loading or expanding, no new request is made; its result
		// reaches PlaylistManagerReceiver once onStart registers it.
		if (!Audio17313_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of one day is used normally and 0 when a track-info dialog
				// is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// The direct build reads the four arrays, which must all exist and have equal
				// lengths; otherwise no items are assigned, although the build is still marked
				// loaded.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio17313/playlist_175583_24957_17313";
				builder.state = Playlist.PlaylistBuilder.BuildState.LOADING;
				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Audio17313_track_files);
				String[] titles = resources.getStringArray(R.array.Audio17313_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio17313_track_descriptions);
				String[] types = resources.getStringArray(R.array.Audio17313_track_types);
				load: {
					if (files != null && titles != null && descriptions != null && types != null
							&& files.length == titles.length && files.length == descriptions.length
							&& files.length == types.length) {
						builder.items = new ArrayList<>(files.length);
						int length = files.length;
						for (int i = 0; i < length; i++) {
							if (builder.state == Playlist.PlaylistBuilder.BuildState.CANCELLED)
								break load;
							// Each entry of the types array must name an AudioItem.Type constant,
							// or valueOf throws.
							AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.url = files[i];
							itemBuilder.title = titles[i];
							itemBuilder.description = descriptions[i];
							itemBuilder.type = type;
							builder.items.add(itemBuilder.build());
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.state = Playlist.PlaylistBuilder.BuildState.LOADED;
				}
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start while the manager is busy, expandability is read anew; after
			// recreation the saved value stays.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			// A running expand shows the spinner, or a pending request for it when the menu is not
			// built yet.
			if (Audio17313_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}
		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ContentAds.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		applyAccentColor(-1);
	}

	/**
	 * Builds the two dialogs by id. The info dialog's content view is kept in trackInfoView, which
	 * onPrepareDialog fills and onSaveInstanceState reads the scroll from.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// Closing the info dialog by OK or by cancelling clears
								// showingTrackInfo, so it is not restored after recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog cancels a running fetch and removes the
						// dialog; with no task the cancel changes nothing else.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Builds the options menu. Sharing is pinned as an icon or removed; the refresh item stays
	 * only when needRefreshAction is set, and a spinner requested earlier starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshSpinner();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.inflateCommonMenu(menuInflater, menu);
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled so its callback cannot touch a destroyed screen.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Handles the options menu. The super method is consulted only for choices left unhandled
	 * here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This choice always shows the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so refreshPlaylistView restores it after the
				// expand.
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// The repeat choices act only when a playlist exists; otherwise they fall through
				// to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String text = "";
				// An active service supplies its own title and a shareable URL of its current
				// item; otherwise the local playlist's current item is used.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.hasShareableUrl()) {
						if (text.length() > 0)
							text = text + " ";
						text = text + current.url;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					text = getShareText(playlist.currentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, shareThemeId))
						: text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				// The shuffle choices take effect but report unhandled, so the superclass also
				// sees them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Fills a dialog before it shows. The info dialog gets its five text sections; the progress
	 * dialog starts the matching fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Sections are filled only while showingTrackInfo is set and the content view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section shows heading, divider and text when its text is
				// non-empty, and hides all three otherwise; artist, album, year, metadata and
				// description follow the same rule.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, restoring the position
							// saved in onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem track = this.trackInfoItem;
			if (track != null) {
				// Live streams fetch metadata from their URL unless it failed before, in which
				// case the info shows at once without metadata.
				if (track.type.isLive()) {
					if (hasNewTrackInfo(track.url)) {
						MetadataFetchTask.Callback listener = new MetadataFetchTask.Callback() {
							@Override
							public void onResult(ShoutcastMetadata metadata) {
								showTrackInfo(track, metadata);
							}

							/**
							 * Only NOT_A_STATUS_PAGE and BAD_FIELDS store the URL in lastBadHtml. All other codes are ignored.
							 */
							@Override
							public void onStatus(String url, int code) {
								switch (code) {
									case MetadataFetchTask.NOT_A_STATUS_PAGE:
									case MetadataFetchTask.BAD_FIELDS:
										lastBadHtml = url;
										break;
								}
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						// The fetch runs on its own task; onResult hands the metadata to
						// showTrackInfo.
						task.execute(new String[]{track.url});
					} else {
						showTrackInfo(track, ShoutcastMetadata.empty());
					}
				} else {
					// Shows the loaded tags for the track, closing the progress dialog and opening the info dialog.
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onInfoLoaded(TrackInfo info) {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							clearTrackInfo();

							// A tag title that is present and non-empty wins over the playlist's
							// title.
							trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : track.title;
							if (info != null) {
								trackInfoArtist = info.artist;
								trackInfoAlbum = info.album;
								trackInfoYear = info.year;
							}
							else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = track.description;
							prepareTrackInfo();
							showingTrackInfo = true;
							refreshTrackInfoDialog();
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (track.isAsset()) {
						AssetTagTask task = new AssetTagTask(listener);
						trackInfoTask = task;
						try {
							String url = track.url;
							String folder = playlist.folder;
							// Asset paths are joined with the playlist folder. Folder "audio" and
							// URL "a.mp3" give "audio/a.mp3"; an empty or null folder leaves the
							// URL alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							// When the asset cannot be opened, the info dialog still opens,
							// showing only the title and description.
							e.printStackTrace();
							trackInfoTask = null;
							this.trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// The progress dialog is closed before the info dialog opens.
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										clearTrackInfo();
										refreshTrackInfoDialog();
										trackInfoTitle = track.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = track.description;
										prepareTrackInfo();
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						UrlTagTask task = new UrlTagTask(listener);
						trackInfoTask = task;
						try {
							task.execute(new URL[]{new URL(track.url)});
						} catch (MalformedURLException e) {
							trackInfoTask = null;
							this.trackInfoItem = null;
							if (handler != null) {
								// Closes the progress dialog and tells the user that track info could not be fetched.
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(Audio17313.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
				}
			} else if (handler != null) {
				// With no item to fetch, the progress dialog is simply closed again.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; an unknown repeat
	 * mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checked != null)
					checked.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checked = subMenu.findItem(itemId);
				if (checked != null)
					checked.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping this instance; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info dialog state, the spinner and refresh flags, expandability and the title
	 * under the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog is showing; otherwise the
		// saved field keeps its earlier value but is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The last title shown; it is saved across recreation and compared with the no-track text.
	 */
	private String statusText;
	/**
	 * Which visibility the next blink run applies; it flips on every run.
	 */
	private boolean blinkVisible = false;
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Set in onCreate and expected to be non-null afterwards, since several handlers call
	 * getAdapter on it without a check.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * onServiceConnected may replace this with the service's own instance of the same playlist, so
	 * both then share one object.
	 */
	private Playlist playlist;
	private CacheObserver cacheObserver;
	private int backgroundColor;
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * -1 until onCreate reads the share theme id.
	 */
	int shareThemeId = -1;
	private Toast toast = null;
	private View trackInfoView;
	/**
	 * The running info fetch, cancelled from the progress dialog and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; it is saved so a recreated screen can resume.
	 */
	AudioItem trackInfoItem;
	/**
	 * URL of the live stream whose status page last came back unusable; hasNewTrackInfo skips
	 * fetching it again.
	 */
	volatile String lastBadHtml;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private TrackCacheSyncTask cacheSyncTask;
	/**
	 * serviceBound is set on connect; bindingService covers the time between bindService and
	 * onServiceConnected.
	 */
	private boolean serviceBound = false;
	private boolean bindingService = false;
	private boolean cacheBound;
	private boolean retainingInstance;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Created with the activity, so the runnables posted to it run on that thread's looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 means no permission step is pending.
	 */
	private int pendingTrackIndex = -1;
	private int pendingPermissionType = -1;

	/**
	 * Stores the bound playback service, redraws the controls, and reconciles the service's
	 * playlist with this screen's.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioService = (AudioService) ((LocalBinder) binder).service.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this screen's list, without
				// autoplay.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// Adopt the service's playlist if it is the same one, so playback is not interrupted.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				// A play request that arrived before the connection is carried out now, at most
				// once.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;

	/**
	 * Stores the bound cache service and starts loading this screen's cache file; the end of the
	 * load arrives as the LOADED broadcast.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			cacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
			cacheBound = true;
			AudioCacheService service = cacheService;
			String cacheFile = "Audio17313_cache.dat";
			// With no file pending, the cache file is loaded directly. A different pending file is
			// switched to, with this screen's file recorded as loadedFile; the same pending file
			// sets loadedFile to an empty string.
			if (service.pendingFile == null || service.pendingFile.length() == 0)
				service.loadCache(cacheFile);
			else {
				if (!cacheFile.equals(service.pendingFile)) {
					service.loadedFile = cacheFile;
					service.switchCache(service.pendingFile);
				} else {
					service.loadedFile = "";
				}
			}
			// The cache entries are brought in line with the playlist and the files on disk once
			// the load ends (LOADED, in AudioCacheServiceReceiver).
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
		}
	};
	/**
	 * Screen rotation read from the default display in onCreate.
	 */
	private int lastRotation = -1;
}
