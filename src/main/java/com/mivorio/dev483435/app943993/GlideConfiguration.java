package com.mivorio.dev483435.app943993;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a
{
	@Override
	public final void a(f_2 builder)
	{
		// This makes Glide prefer ARGB_8888 over its default decode format, raising image quality
		// at a higher memory cost.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
