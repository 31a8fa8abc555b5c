/*
 * Feed screen that gives YouTubeActivityBase its layout, feed URL, adapter and parent-navigation
 * settings, and shows a progress view from showProgress until onFeedRefreshed hides it.
 */
package com.mivorio.dev137436.app441988;

import android.view.View;

/**
 * The video feed screen.
 */
public class YouTube24601 extends YouTubeActivityBase
{
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.feed_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Whether the parent screen is reachable depends on NavigationHelper.isReachable with the
		// "material" key.
		return new NavigationHelper().isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getFeedUrl()
	{
		return getString(R.string.YouTube24601_feed_url);
	}

	@Override
	protected FeedAdapter createAdapter()
	{
		return new FeedAdapter(this);
	}

	@Override
	protected void showProgress()
	{
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onFeedRefreshed()
	{
		// GONE rather than INVISIBLE, so the hidden progress view takes no layout space.
		findViewById(R.id.progress).setVisibility(View.GONE);
	}
}
