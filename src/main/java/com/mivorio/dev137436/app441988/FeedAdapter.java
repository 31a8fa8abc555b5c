/*
 * Binds the rows of a feed-items cursor to RecyclerView rows inflated from feed_row. changeCursor
 * swaps the data source and is responsible for closing the cursor it replaces. getItemCount and
 * onBindViewHolder always read whichever cursor is current, and each bind moves that cursor to the
 * requested row before reading its columns by name.
 */
package com.mivorio.dev137436.app441988;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Shows the feed's items: title, date, description and the thumbnail through Glide.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ItemHolder>
{
	private final Context context;
	/**
	 * Null until the first changeCursor call, so the list shows zero rows until then; after that
	 * the adapter owns the cursor and closes it when it is replaced.
	 */
	private Cursor cursor;

	public FeedAdapter(Context context)
	{
		this.context = context;
	}

	/**
	 * Shows the new cursor's rows and closes the old cursor.
	 */
	public void changeCursor(Cursor newCursor)
	{
		// Passing the cursor already shown does nothing, so it is not closed while still in use.
		if (newCursor == cursor)
			return;
		Cursor old = cursor;
		cursor = newCursor;
		// The old cursor is closed only after the adapter points at the new one, so later binds
		// read the new cursor.
		notifyDataSetChanged();
		if (old != null)
			old.close();
	}

	@Override
	public int getItemCount()
	{
		return cursor != null ? cursor.getCount() : 0;
	}

	@Override
	public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.feed_row, parent, false));
	}

	@Override
	public void onBindViewHolder(ItemHolder holder, int position)
	{
		// Binds can arrive in any order, so the cursor is moved to the row on every call;
		// getColumnIndexOrThrow throws if the query's projection left out a column.
		cursor.moveToPosition(position);
		holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
		holder.date.setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
		holder.description.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
		Glide.with(context).load(cursor.getString(cursor.getColumnIndexOrThrow("thumb"))).into(holder.thumb);
	}

	static class ItemHolder extends RecyclerView.ViewHolder
	{
		final ImageView thumb;
		final TextView title;
		final TextView date;
		final TextView description;

		/**
		 * Looks up the child views once per holder, so binds do not repeat findViewById.
		 */
		ItemHolder(View view)
		{
			super(view);
			thumb = (ImageView) view.findViewById(R.id.thumb);
			title = (TextView) view.findViewById(R.id.title);
			date = (TextView) view.findViewById(R.id.date);
			description = (TextView) view.findViewById(R.id.description);
		}
	}
}
