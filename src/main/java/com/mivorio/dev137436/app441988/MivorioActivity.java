package com.mivorio.dev137436.app441988;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate calls the subclass's setContentView(), installs the toolbar
 * as the action bar and shows Up when a parent screen is reachable; onPostCreate hands the toolbar
 * theme's colours to onToolbarSwatchReady.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	protected Toolbar toolbar;

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	protected boolean isToolbarEnabled()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Class names of the screens that Up may return to, the first reachable one winning.
	 */
	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	protected String getActivityTitleForAnalytics()
	{
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics()
	{
		return getClass().getSimpleName();
	}

	/**
	 * Called once the toolbar theme's background and text colours are known.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();

		if (isToolbarEnabled())
		{
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
			}
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null && isParentReachable())
		{
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * The swatch comes once the subclass's onCreate has built its views.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			int[] colors = ThemeUtils.getColors(this, themeId);
			if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				getWindow().setStatusBarColor(colors[0]);
			}
			onToolbarSwatchReady(colors[0], ThemeUtils.getPrimaryColor(colors));
		}
	}

	public void setToolbarTitle(int resId)
	{
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ab.setTitle(resId);
		}
		else
		{
			setTitle(resId);
		}
	}

	/**
	 * Ends a subclass's menu set-up; handled answers for the subclass.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled)
	{
		return handled || super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			Class<?> parent = NavigationHelper.getParent(this);
			if (parent != null)
			{
				Intent intent = new Intent(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Finds the screen that Up leads to.
	 */
	public static class NavigationHelper
	{
		/**
		 * True when one of the activity's parent classes exists and is not the activity itself.
		 * The style names the look of the Up arrow, which the toolbar theme gives here.
		 */
		public boolean isReachable(Activity activity, String style)
		{
			return getParent(activity) != null;
		}

		static Class<?> getParent(Activity activity)
		{
			if (activity instanceof MivorioActivity)
			{
				String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
				for (int i = 0; names != null && i < names.length; ++i)
				{
					try
					{
						Class<?> parent = Class.forName(names[i]);
						if (parent != activity.getClass())
						{
							return parent;
						}
					}
					catch (ClassNotFoundException e)
					{
						// Try the next name.
					}
				}
			}
			return null;
		}
	}
}
