/*
 * Serves two SQLite tables, feeds and items, through a ContentProvider. The UriMatcher maps each
 * content URI to a table and tells whether it names one row. For a row URI, where and whereArgs
 * add an _id filter, so query, update and delete share one path. Writes notify observers only when
 * something actually changed.
 */
package com.mivorio.dev137436.app441988;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The feeds and their items, in SQLite. Inserting a feed whose link is known returns that feed's
 * row.
 */
public class FeedProvider extends SQLiteContentProvider
{
	/**
	 * Even codes name a single row and odd codes a whole table; getType relies on this.
	 */
	private static final int FEEDS = 1;
	private static final int FEED_ID = 2;
	private static final int ITEMS = 3;
	private static final int ITEM_ID = 4;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		MATCHER.addURI(FeedContract.AUTHORITY, "feeds", FEEDS);
		MATCHER.addURI(FeedContract.AUTHORITY, "feeds/#", FEED_ID);
		MATCHER.addURI(FeedContract.AUTHORITY, "items", ITEMS);
		MATCHER.addURI(FeedContract.AUTHORITY, "items/#", ITEM_ID);
	}

	private SQLiteOpenHelper helper;

	private static final class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			// Version 1; onUpgrade does nothing, so raising this number leaves the existing tables
			// unchanged.
			super(context, "feeds.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Because link is UNIQUE, a second feed with the same link would make db.insert return
			// -1; insert looks the link up first.
			db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
			db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, video_id TEXT, description TEXT,"
					+ " pubdate TEXT, thumb TEXT, channel_id INTEGER, last_update TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}

	@Override
	public boolean onCreate()
	{
		helper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Any URI outside the four patterns throws IllegalArgumentException before the database is
	 * touched.
	 */
	private static String table(Uri uri)
	{
		switch (MATCHER.match(uri))
		{
			case FEEDS:
			case FEED_ID:
				return "feeds";
			case ITEMS:
			case ITEM_ID:
				return "items";
			default:
				throw new IllegalArgumentException("Unknown uri: " + uri);
		}
	}

	/**
	 * The selection, narrowed to the uri's row when it names one.
	 */
	private static String where(Uri uri, String selection)
	{
		int match = MATCHER.match(uri);
		if (match != FEED_ID && match != ITEM_ID)
			return selection;
		// The id placeholder comes first so that whereArgs can put the URI's id at index 0, and
		// the caller's selection is parenthesised so an OR inside it cannot escape the id filter.
		// Example: items/7 with selection "title=?" and args ["x"] gives "_id=? AND (title=?)"
		// with ["7","x"].
		return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs)
	{
		int match = MATCHER.match(uri);
		if (match != FEED_ID && match != ITEM_ID)
			return selectionArgs;
		// Null caller args count as none, so items/7 with no selection args yields just ["7"].
		int n = selectionArgs != null ? selectionArgs.length : 0;
		String[] args = new String[n + 1];
		args[0] = uri.getLastPathSegment();
		if (n > 0)
			System.arraycopy(selectionArgs, 0, args, 1, n);
		return args;
	}

	/**
	 * Items come newest first, as the feed lists them, unless the caller orders them.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		if (TextUtils.isEmpty(sortOrder) && "items".equals(table(uri)))
			sortOrder = "pubdate DESC";
		Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder);
		// Lets the cursor's observers hear the notifyChange calls that the write methods make.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		// Example: items/3 matches code 4, which is even, giving
		// "vnd.android.cursor.item/vnd.com.mivorio.dev137436.app441988.feeds.items"; the plain
		// items URI (code 3) gives "dir" instead.
		return "vnd.android.cursor." + (MATCHER.match(uri) % 2 == 0 ? "item" : "dir") + "/vnd."
				+ FeedContract.AUTHORITY + "." + table(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		String table = table(uri);
		// Returned URIs and change notifications use the table's base URI even when the request
		// was a row URI.
		Uri base = "feeds".equals(table) ? FeedContract.Feeds.CONTENT_URI : FeedContract.Items.CONTENT_URI;
		SQLiteDatabase db = helper.getWritableDatabase();
		if ("feeds".equals(table) && values.containsKey("link"))
		{
			// Only a feed insert that carries a link is checked; if the link is found, that row's
			// URI is returned with no insert and no notification.
			Cursor known = db.query("feeds", new String[] { "_id" }, "link=?", new String[] { values.getAsString("link") },
					null, null, null);
			try
			{
				if (known.moveToFirst())
					return ContentUris.withAppendedId(base, known.getLong(0));
			}
			finally
			{
				known.close();
			}
		}
		long id = db.insert(table, null, values);
		// A failed insert, for example a constraint conflict, returns null and notifies no one.
		if (id == -1)
			return null;
		getContext().getContentResolver().notifyChange(base, null);
		return ContentUris.withAppendedId(base, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection),
				whereArgs(uri, selectionArgs));
		// Notifies with the request URI, so an update through a row URI notifies that row's URI
		// rather than the table's.
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
		if (count > 0)
			getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
