package com.mivorio.dev483435.app943993;

/** Resource id tables that the views read, kept apart from the generated R. */
final class ResourceIds
{
	static final class Styleable
	{
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
