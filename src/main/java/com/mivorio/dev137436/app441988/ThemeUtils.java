package com.mivorio.dev137436.app441988;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from themes. Colours come as an array: 0 the background (colorPrimary), 1 the
 * text colour (android:textColorPrimary).
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The theme that the attribute of the context's theme names, 0 when none.
	 */
	public static int getThemeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}

	public static int[] getColors(Context context, int themeId)
	{
		TypedArray a = context.obtainStyledAttributes(themeId,
				new int[] { R.attr.colorPrimary, android.R.attr.textColorPrimary });
		int[] colors = new int[] { a.getColor(0, 0xFF000000), a.getColor(1, 0xFFFFFFFF) };
		a.recycle();
		return colors;
	}

	public static int getPrimaryColor(int[] colors)
	{
		return colors[1];
	}

	/**
	 * The theme's colour that stands out against the given one.
	 */
	public static int getContrastColor(int[] colors, int color)
	{
		return color == colors[1] ? colors[0] : colors[1];
	}
}
