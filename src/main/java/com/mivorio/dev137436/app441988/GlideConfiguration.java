package com.mivorio.dev137436.app441988;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
	@Override
	public final void a(GlideBuilder builder)
	{
		// Decoded bitmaps prefer full 32-bit ARGB_8888.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
