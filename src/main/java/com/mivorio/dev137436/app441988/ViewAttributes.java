package com.mivorio.dev137436.app441988;

/**
 * Attribute sets of the custom views that read them by position.
 */
public final class ViewAttributes
{
	private ViewAttributes()
	{
	}

	public static final class Styleable
	{
		/** 0: duration. */
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
		/** 0: tint. */
		public static final int[] TintableImageView = R.styleable.TintableImageView;

		private Styleable()
		{
		}
	}
}
