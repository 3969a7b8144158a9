/*
 * Turns a Playlist into RecyclerView rows. getItemCount and onBindViewHolder read the playlist
 * field, and each row's holder hands taps and context-menu creation to the two listeners, using
 * the row's adapter position as the track index. setPlaylist swaps the data and redraws the list,
 * and a null playlist shows no rows.
 */
package com.mivorio.dev24957.app175583;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of the playlist: a tap plays it, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface TrackMenuListener {
		void populateContextMenu(ContextMenu menu, int index);
	}

	public interface TrackClickListener {
		void onTrackSelected(int index);
	}

	private final LayoutInflater inflater;
	private final TrackMenuListener menuListener;
	private final TrackClickListener clickListener;
	/**
	 * Nullable; getItemCount counts null as empty. Binding happens only for positions below that
	 * count, so onBindViewHolder reads the playlist without a null check.
	 */
	Playlist playlist;

	PlaylistAdapter(Context context, TrackMenuListener menuListener, TrackClickListener clickListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.menuListener = menuListener;
		this.clickListener = clickListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full refresh is used because the old and new playlists may differ in length and order,
		// so no finer change notification fits.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.itemAt(position);
		// A missing item still clears the title, since a recycled holder keeps whatever text the
		// previous track set.
		holder.title.setText(item == null ? "" : item.title);
		String description = item == null ? null : item.description;
		holder.description.setText(description);
		// The description line is hidden for null or empty text so the title stands alone; for
		// example, description "" gives GONE.
		holder.description.setVisibility(description == null || description.length() == 0 ? View.GONE : View.VISIBLE);
		// The activated state marks the current track. It is set on every bind so a recycled row
		// does not keep another track's highlight.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.track_row_title);
			description = (TextView) view.findViewById(R.id.track_row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition is NO_POSITION while the row is removed or the data has just
			// changed, and then the tap is dropped instead of being sent with a stale index.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && clickListener != null)
				clickListener.onTrackSelected(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && menuListener != null)
				menuListener.populateContextMenu(menu, position);
		}
	}
}
