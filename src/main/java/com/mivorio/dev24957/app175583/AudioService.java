/*
 * Owns one MediaPlayer at a time for the current playlist track and tracks a PlaybackState next to
 * it. Start commands map the five action strings onto play, pause, stop, previous and next. Bound
 * screens call the package-private getters and setters through LocalBinder. play releases any old
 * player, builds a new one and prepares it asynchronously; onPrepared then starts it. onCompletion
 * asks the playlist for the next track, and onError stops. Each state change goes through
 * setState, which mirrors the state into the playlist and broadcasts it within the app's package.
 */
package com.mivorio.dev24957.app175583;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer. Screens bind to it for its state and send it the play,
 * pause, stop, previous and next actions; it tells them what happens through broadcasts.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Idle,
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	static final String ACTION_PLAY = "com.mivorio.dev24957.app175583.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.mivorio.dev24957.app175583.audio.action.PAUSE";
	static final String ACTION_STOP = "com.mivorio.dev24957.app175583.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.mivorio.dev24957.app175583.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.mivorio.dev24957.app175583.audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = "com.mivorio.dev24957.app175583.extra.TRACK_INDEX";
	private static final String BROADCAST = "com.mivorio.dev24957.app175583.broadcast.";
	private static final String EXTRA = "com.mivorio.dev24957.app175583.extra.";

	/** The track a play request without a track index starts at. */
	int startIndex;
	private boolean autoPlay;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Idle;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that gives the caller direct access to this service
		// instance.
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service can be started with a null intent; that case falls through every branch and
		// does nothing.
		String action = intent != null ? intent.getAction() : null;
		// Without a track index, the start index set on the service is used.
		if (ACTION_PLAY.equals(action))
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_PREVIOUS.equals(action)) {
			// The track is changed only when the playlist reports that it moved.
			if (playlist != null && playlist.previous())
				play(playlist.currentIndex());
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
				play(playlist.currentIndex());
		}
		// After the process is killed, the system does not restart the service on its own.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	String playAction() {
		return ACTION_PLAY;
	}

	String pauseAction() {
		return ACTION_PAUSE;
	}

	String stopAction() {
		return ACTION_STOP;
	}

	String previousAction() {
		return ACTION_PREVIOUS;
	}

	String nextAction() {
		return ACTION_NEXT;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/** With auto play on, a new playlist starts at its current track at once. */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Plays at once only when auto play is on and the playlist's current index is valid.
		if (autoPlay && playlist != null && playlist.isValidIndex(playlist.currentIndex()))
			play(playlist.currentIndex());
	}

	void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	PlaybackState getState() {
		return state;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getTrackTitle() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	boolean isIdle() {
		return state == PlaybackState.Idle || state == PlaybackState.Stopped;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	/** A track is loaded: preparing, playing or paused. */
	boolean isActive() {
		return state == PlaybackState.Preparing || state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** The current track comes over the network rather than from the device. */
	boolean isStreaming() {
		return currentItem != null && currentItem.hasShareableUrl();
	}

	/**
	 * Returns -1 while preparing, stopped or idle, because the player has no usable duration then.
	 */
	int getDuration() {
		return (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
				? player.getDuration() : -1;
	}

	int getPosition() {
		return (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
				? player.getCurrentPosition() : -1;
	}

	void seekTo(int millis) {
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
			player.seekTo(millis);
			broadcastPosition(millis);
		}
	}

	/** Resumes the paused track at index, or prepares the track at index and plays it once prepared. */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		// Resuming needs the state to be paused, the same index and the same track address;
		// otherwise the track is reloaded from the start.
		if (state == PlaybackState.Paused && player != null && playlist.isCurrentIndex(index)
				&& AudioItem.isSameItem(currentItem, playlist.itemAt(index))) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// The old player is freed first, so at most one MediaPlayer exists.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.itemAt(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// Asset paths are relative to the playlist folder: folder "music" and url "a.mp3"
				// give "music/a.mp3". A null or empty folder uses the url as it is.
				String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.url : currentItem.url;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The descriptor can be closed once setDataSource has returned.
				afd.close();
			} else {
				player.setDataSource(currentItem.url);
			}
			// Returns at once; onPrepared or onError follows later on the main thread.
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(getString(R.string.audio_error_cannot_play, getTrackTitle()));
			return;
		}
		// Broadcast only after preparation has started: state, then TRACK_CHANGED with the index,
		// then the now-playing title.
		setState(PlaybackState.Preparing);
		Intent intent = broadcast("TRACK_CHANGED");
		intent.putExtra(EXTRA_TRACK_INDEX, index);
		sendBroadcast(intent);
		sendNowPlaying(getTrackTitle());
	}

	private void pause() {
		if (state == PlaybackState.Playing && player != null) {
			player.pause();
			setState(PlaybackState.Paused);
			broadcastPosition(player.getCurrentPosition());
		}
	}

	private void stop() {
		if (player != null) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			sendNowPlaying("");
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.reset();
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** At a track's end the playlist picks the next one by its repeat and shuffle modes; none left stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			// The state is set directly, so no STATE_CHANGED broadcast goes out between tracks;
			// play then reports Preparing.
			state = PlaybackState.Stopped;
			play(playlist.currentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		String title = getTrackTitle();
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.audio_error_cannot_play, title));
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		// Keeps the playlist's copy of the state in step with the service's own state.
		if (playlist != null)
			playlist.playbackState = newState;
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		sendBroadcast(intent);
	}

	private void broadcastPosition(int millis) {
		Intent intent = broadcast("POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", millis);
		sendBroadcast(intent);
	}

	private void sendNowPlaying(String text) {
		Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
		sendBroadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	private Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Limits delivery to receivers in this app's package.
		intent.setPackage(getPackageName());
		return intent;
	}
}
