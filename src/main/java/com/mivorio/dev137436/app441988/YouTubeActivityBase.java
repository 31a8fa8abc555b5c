/*
 * An abstract activity that lists the video items of one feed from a content provider and keeps
 * them fresh through YouTubeService. On create and resume, refreshFeed makes sure a Feeds row
 * exists for the subclass's URL. If the last update is over five minutes old or a refresh is
 * forced, it registers a response receiver, clears last_update and starts the service. The
 * broadcast receivers switch the menu's refresh indicator, and on completion they stamp
 * last_update. A CursorLoader feeds the matching item rows into the subclass's adapter. A non-null
 * responseReceiver marks a refresh in flight.
 */
package com.mivorio.dev137436.app441988;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks
{
    /**
     * Static, so every instance of every subclass shares it. Each onCreate overwrites it with its
     * own URL.
     */
    private static String feedUrl;
    /**
     * -1 means no theme has been resolved yet, so onCreate asks ThemeHelper.
     */
    int themeId = -1;
    /**
     * Stays -1 until refreshFeed finds the channel row. Later updates and the item query key on
     * it.
     */
    private long channelId = -1;
    private int retryCount = 0;
    private int errorCount = 0;
    protected RecyclerView recyclerView;
    protected FeedAdapter adapter;
    private int lastStatus = 0;
    private int lastCode = 0;
    protected RecyclerView.LayoutManager layoutManager;
    private YouTubeStartReceiver startReceiver;
    private YouTubeResponseReceiver responseReceiver;
    private MenuItem refreshItem;
    /**
     * Records a refresh that started before the options menu existed, so onCreateOptionsMenu can
     * show the indicator afterwards.
     */
    private boolean refreshPending;

//region Implementation

    private void registerStartReceiver()
    {
        // The null check prevents registering twice. onPause unregisters the receiver and clears
        // the field, so onResume can register it again.
        if (startReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app441988.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    protected abstract void onFeedRefreshed();

    protected abstract void showProgress();

    protected abstract FeedAdapter createAdapter();

    protected abstract String getFeedUrl();

//endregion

    public final void refreshFeed(boolean force)
    {
        // Skipped while a response receiver exists, meaning a refresh is already running, and when
        // the URL is null or empty.
        if (responseReceiver == null && feedUrl != null && !feedUrl.equals(""))
        {
            final ContentResolver resolver = getContentResolver();
            ContentValues newChannel = new ContentValues();
            newChannel.put("title", feedUrl);

            newChannel.put("link", feedUrl);
            Uri channelUri = resolver.insert(
                            FeedContract.Feeds.CONTENT_URI,
                            newChannel
                                            );

            String now = DateUtils.getNow();
            boolean needRefresh = false;
            Cursor addCursor = resolver.query(channelUri, null, null, null, null);

            // A null or empty cursor leaves needRefresh false, so no refresh starts.
            if (addCursor != null && addCursor.moveToFirst())
            {
                // The channel id is the numeric last path segment of the Uri that the insert
                // returned.
                channelId = ContentUris.parseId(channelUri);

                if (!force)
                {
                    String lastUpdate = addCursor.getString(addCursor.getColumnIndexOrThrow("last_update"));
                    if (lastUpdate == null || lastUpdate.equals(""))
                    {
                        needRefresh = true;
                    }
                    else
                    {
                        Date lastDate = DateUtils.parse(lastUpdate);
                        if (lastDate == null)
                        {
                            needRefresh = true;
                        }
                        else
                        {
                            // The data is stale once five minutes have passed. Example: last
                            // update 10:00 expires at 10:05. At 10:03 compare is positive and no
                            // refresh runs. At 10:06 compare is negative and a refresh runs. If
                            // either date fails to parse, compare stays -1, which forces a
                            // refresh.
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(lastDate);
                            cal.add(Calendar.MINUTE, 5);
                            Date expireDate = cal.getTime();
                            Date nowDate = DateUtils.parse(now);
                            int compare = -1;
                            if (expireDate != null && nowDate != null)
                            {
                                compare = expireDate.compareTo(nowDate);
                            }
                            needRefresh = compare < 0;
                        }
                    }
                }
                else
                    needRefresh = true;

                addCursor.close();
            }

            if (needRefresh)
            {
                // A forced refresh from the menu skips showProgress.
                if (!force)
                    showProgress();

                //Register for broadcast
                IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app441988.intent.action.FEED_PROCESSED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new YouTubeResponseReceiver();
                // The receiver is registered before the service starts, so the service's
                // broadcasts for this refresh have a listener.
                registerReceiver(responseReceiver, filter);

                ContentValues values = new ContentValues();
                // Blanking last_update before the work starts means a refresh that never reports
                // back counts as stale next time, because an empty value sets needRefresh.
                values.put("last_update", "");

                resolver.update(
                                FeedContract.Feeds.CONTENT_URI,
                                values,
                                "_id=?",
                                new String[] { "" + channelId }
                               );

                Intent intent = new Intent(this, YouTubeService.class);
                intent.putExtra("URL", feedUrl);
                intent.putExtra("CHANNEL_ID", channelId);
                intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
                startService(intent);
            }
            else
            {
                unregisterResponseReceiver();
            }
        }
    }

    protected final void unregisterResponseReceiver()
    {
        if (responseReceiver != null)
        {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * If the menu is not inflated yet, only the pending flag is set. The spinner appears later,
     * when onCreateOptionsMenu replays the call.
     */
    protected final void startRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Also runs from every onPause, so onFeedRefreshed fires there even when no refresh was
     * active.
     */
    protected final void stopRefreshing()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        onFeedRefreshed();
        refreshPending = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

//region Sub Types

    public class YouTubeStartReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String url = intent.getStringExtra("URL");
            // Ignores broadcasts about other feeds. Only the current shared feedUrl counts.
            if (url != null && url.equals(feedUrl))
            {
                startRefreshing();
            }
        }
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            // A FEED_STARTING action starts the indicator whatever its URL. Otherwise the STARTING
            // extra tells progress apart from completion for the matching feed.
            if (intent.getAction().equals("com.mivorio.dev137436.app441988.intent.action.FEED_STARTING"))
            {
                startRefreshing();
            }
            else if (url != null && url.equals(feedUrl))
            {
                if (starting)
                {
                    startRefreshing();
                }
                else
                {
                    // On completion, dropping the receiver lets the next refreshFeed run. The
                    // stored timestamp is what the five-minute check reads later.
                    stopRefreshing();
                    unregisterResponseReceiver();
                    String now = DateUtils.getNow();
                    final ContentResolver resolver = getContentResolver();
                    final ContentValues values = new ContentValues();
                    values.put("last_update", now);

                    resolver.update(
                                    FeedContract.Feeds.CONTENT_URI,
                                    values,
                                    "_id=?",
                                    new String[] { "" + channelId }
                                   );
                }
            }
        }
    }

//endregion

//region Overrides

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The URL must be set before refreshFeed and the loader check below read it.
        feedUrl = getFeedUrl();

        if (themeId == -1)
            themeId = ThemeHelper.getThemeId(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = createAdapter();
        if (adapter != null)
        {
            recyclerView.setAdapter(adapter);
        }

        registerStartReceiver();

        refreshFeed(false);

        // The loader id 1 here must match the case handled in onLoadFinished.
        if (feedUrl != null && !feedUrl.equals(""))
            getSupportLoaderManager().initLoader(1, null, this);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        final String[] dbProjection =
                        {
                                        "_id",
                                        "title",
                                        "video_id",
                                        "description",
                                        "pubdate",
                                        "thumb"
                        };

        // Goes at the beginning of the WHERE clause, to specify which columns to search.
        String selection = "channel_id = ?";
        // Uses the channelId known at loader creation, so a refresh must have found the channel
        // row first to select its items.
        String selectionArgs[] = new String[] { Long.toString(channelId) };

        String lastUpdate = null;
        // The per-channel cutoff is stored under the channel id as a string, for example "7". When
        // it is present, only items whose last_update compares at or after it are selected.
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app441988.YouTubeRefreshDates", Context.MODE_PRIVATE);
        if (sp != null)
            lastUpdate = sp.getString(selectionArgs[0], null);
        if (lastUpdate != null)
        {
            selection = "channel_id = ?" + " AND last_update >= ?";
            selectionArgs = new String[] { selectionArgs[0], lastUpdate };
        }

        return new android.support.v4.content.CursorLoader(
               this,
               FeedContract.Items.CONTENT_URI,
               dbProjection,
               selection,
               selectionArgs,
               null
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.feed_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        if (refreshPending)
            startRefreshing();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        Cursor newCursor = (Cursor) data;
        switch (loader.getId())
        {
            case (1):
            {
                // changeCursor swaps in the new rows for the adapter.
                adapter.changeCursor(newCursor);
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // Passing null drops the adapter's reference to the loader's cursor before that cursor is
        // invalidated.
        adapter.changeCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case (R.id.refresh):
            {
                // force skips the staleness check, so a refresh always starts unless one is
                // already in flight.
                refreshFeed(true);
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (startReceiver != null)
        {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        // Pausing stops both receivers, the indicator and the service. Because last_update was
        // blanked when the refresh began, the refreshFeed call in onResume sees stale data and
        // starts again.
        unregisterResponseReceiver();
        stopRefreshing();

        stopService(new Intent(this, YouTubeService.class));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        registerStartReceiver();

        refreshFeed(false);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

//endregion
}
