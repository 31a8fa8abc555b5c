/*
 * Binds a Playlist to a RecyclerView: each row shows an item's title, and the row the playlist
 * reports as current gets bold text and a highlight colour. The playlist field is read on every
 * count and bind, so setPlaylist swaps it and asks for a full rebind. Each holder forwards taps
 * and context-menu creation to the two listeners given at construction, passing the row's adapter
 * position.
 */
package com.mivorio.dev137436.app441988;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's rows by title, the current row marked. A tap selects the track; a long press
 * opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
	public interface TrackClickListener
	{
		void onTrackSelected(int position);
	}

	public interface TrackMenuListener
	{
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	/**
	 * Package-visible and may be null; a null playlist shows no rows.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
			Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Without this the list would keep showing rows bound from the old playlist.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TrackHolder(inflater.inflate(R.layout.playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position)
	{
		// Binding only happens when getItemCount is above 0, so playlist is non-null here; a null
		// item shows an empty title instead of failing.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrent(position);
		holder.title.setText(item != null ? item.title : "");
		// Both branches set the typeface and background because holders are recycled: a row last
		// bound as current would otherwise stay bold and coloured. Colour 0 is transparent.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setBackgroundColor(current
				? ContextCompat.getColor(holder.itemView.getContext(), R.color.current_row) : 0);
	}

	class TrackHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;

		TrackHolder(View view)
		{
			super(view);
			title = (TextView) view.findViewById(R.id.title);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition gives the row's position when tapped, not when it was bound; the
			// listener gets the value unchanged, including RecyclerView.NO_POSITION (-1) while the
			// layout is updating.
			clickListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
