package com.mivorio.dev137436.app441988;

/**
 * The largest bitmap a hardware canvas takes, 0 until MaxTextureSizeLinearLayout has drawn.
 */
public final class TextureLimits
{
	public static int maxBitmapWidth;
	public static int maxBitmapHeight;

	private TextureLimits()
	{
	}
}
